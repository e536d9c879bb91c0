/*
 * Runs a slideshow on one ImageView by chaining fade animations. Each image fades in, stays, fades
 * out, and the end of its animation starts the next image, wrapping to the first after the last.
 * start and stop flip the shared running flag, which both allows an animation to be attached and
 * lets each end callback continue the chain.
 */
package galdaren.app.imagecoloreditor.view;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ImageCycler {

    private ImageView imageView;
    private int[] imageIds;
    private boolean running;
    private int index;
    /**
     * Cleared by the first start, so only later starts pick a random image.
     */
    private boolean first;


    public ImageCycler(ImageView imageView, int[] imageIds){
        this.imageView = imageView;
        this.imageIds = imageIds;
        this.running = true;
        this.first = true;
        this.index = 0;
    }

    public void stop(){
        running = false;
        imageView.clearAnimation();
    }

    public void start(){
        running = true;
        // A random value below 100 reduced modulo the count: with 3 images and Math.random() at
        // 0.47, 47.0 % 3 is 2.0, so i is 2.
        int i  = (int) (( Math.random() * 100) % imageIds.length);
        if(first || i>=imageIds.length){
            //the first start always begins with the first image
            i = 0;
        }
        first = false;
        showImage(i);
    }

    private void showImage(final int position){
        index = position;
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(imageIds[position]);

        //show Animation
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(1300);

        //hide Animation
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        // The fade-out waits 4700 ms, so each image takes 1300 ms to appear, stays fully shown
        // until 4700 ms and is gone at 6000 ms.
        fadeOutAnimation.setStartOffset(4700);
        fadeOutAnimation.setDuration(1300);

        // Passing false lets each animation keep its own interpolator instead of sharing one.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeInAnimation);
        animation.addAnimation(fadeOutAnimation);
        animation.setRepeatCount(1);

        if(running) {
            imageView.setAnimation(animation);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // stop clears running, so an animation that ends after stop does not start another
                // image.
                if(running) {
                    if (imageIds.length - 1 > position) {
                        showImage(position + 1);
                    } else {
                        showImage(0);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

}
