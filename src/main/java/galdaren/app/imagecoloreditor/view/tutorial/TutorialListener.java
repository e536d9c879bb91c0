/*
 * Callback fired once, after the last tutorial prompt has been hidden.
 */
package galdaren.app.imagecoloreditor.view.tutorial;

public interface TutorialListener {
    void onTutorialFinished();
}
