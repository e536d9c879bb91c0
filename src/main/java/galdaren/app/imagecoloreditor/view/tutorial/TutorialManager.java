/*
 * Runs a tutorial as a chain of tap-target prompts, one per step. start shows the first prompt.
 * Each time a prompt finishes hiding, the shared hide listener either advances and shows the next
 * step or, on the last step, stores a completion flag in default shared preferences and notifies
 * the TutorialListener. The constructor reads that flag once for shouldShow.
 */
package galdaren.app.imagecoloreditor.view.tutorial;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.MotionEvent;

import java.util.ArrayList;

import galdaren.app.imagecoloreditor.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class TutorialManager {

    private ArrayList<TutorialStep> steps;
    private boolean onLastStep, tutorialShown, running;
    private int stepIndex;
    private TutorialStep currentStep;
    private Activity activity;
    private TutorialListener listener;
    /**
     * One listener instance is attached to every prompt, so each hide drives the next step.
     */
    private MaterialTapTargetPrompt.OnHidePromptListener promptListener = new MaterialTapTargetPrompt.OnHidePromptListener() {
        @Override
        public void onHidePrompt(MotionEvent event, boolean tappedTarget) {
        }

        @Override
        public void onHidePromptComplete() {
            // With three steps, indexes 0 and 1 are not last, so hiding them shows steps 1 and 2;
            // hiding step 2 finishes the tutorial.
            if (!onLastStep) {
                advance();
                showPrompt();
            } else {
                running = false;
                // Persists the completion flag under the same key the constructor reads; apply
                // writes it asynchronously.
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean("tutorial", true).apply();
                listener.onTutorialFinished();
            }
        }
    };

    /**
     * The steps list is kept by reference. start needs it non-empty, and the listener must be
     * non-null for the finish call.
     */
    public TutorialManager(TutorialListener listener, ArrayList<TutorialStep> steps, Activity activity) {
        tutorialShown = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("tutorial", false);
        this.listener = listener;
        this.steps = steps;
        stepIndex = 0;
        onLastStep = false;
        this.activity = activity;
        running = false;
    }

    /**
     * True from start until the final prompt has finished hiding.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Based on the flag read in the constructor, so finishing the tutorial does not change this
     * instance's answer.
     */
    public boolean shouldShow() {
        return !tutorialShown;
    }

    /**
     * Shows the step at the current index, which is zero on a fresh manager; an empty list makes
     * get throw IndexOutOfBoundsException.
     */
    public void start() {
        currentStep = steps.get(stepIndex);
        // A single step is the last one from the start.
        onLastStep = stepIndex == steps.size() - 1;
        running = true;
        showPrompt();
    }

    /**
     * Moves one step forward and raises onLastStep once the index reaches the final position.
     */
    private void advance() {
        stepIndex++;
        if (stepIndex == steps.size() - 1) {
            onLastStep = true;
        }
        currentStep = steps.get(stepIndex);
    }

    private void showPrompt() {
        // A negative icon resource id means no icon; the two builders differ only in the setIcon
        // call.
        MaterialTapTargetPrompt prompt =
                currentStep.getIconResId() < 0 ?
                new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(currentStep.getTarget())
                        .setPrimaryText(currentStep.getPrimaryText())
                        .setSecondaryText(currentStep.getSecondaryText())
                        .setAnimationInterpolator(new LinearOutSlowInInterpolator())
                        .setOnHidePromptListener(promptListener)
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.tutorial))
                        .setIconDrawableColourFilter(ContextCompat.getColor(activity, R.color.colorAccent))
                        .setSecondaryTextColour(0xccfafafa)
                        .setFocalColour(0xffffffff)
                        .setAutoFinish(true)
                        .create() :
                new MaterialTapTargetPrompt.Builder(activity)
                        .setTarget(currentStep.getTarget())
                        .setPrimaryText(currentStep.getPrimaryText())
                        .setSecondaryText(currentStep.getSecondaryText())
                        .setAnimationInterpolator(new LinearOutSlowInInterpolator())
                        .setOnHidePromptListener(promptListener)
                        .setBackgroundColour(ContextCompat.getColor(activity, R.color.tutorial))
                        .setSecondaryTextColour(0xccfafafa)
                        .setIcon(currentStep.getIconResId())
                        .setIconDrawableColourFilter(ContextCompat.getColor(activity, R.color.colorAccent))
                        .setFocalColour(0xffffffff)
                        .setAutoFinish(true)
                        .create();
        prompt.show();
    }
}
