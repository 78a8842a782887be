/*
 * Stand-in for com.plattysoft.leonids.ParticleSystem (Leonids particle library): not the library; no registry
 * serves it. A small particle emitter with the calls the app makes: particles of one drawable leave the
 * emitter's edge (given by gravity) at a random speed and angle, fall with the acceleration, spin, scale, and
 * fade out before their time to live ends; they are drawn in a view added over the parent group and removed
 * when the last one dies.
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private final Random random = new Random();
    private final Bitmap bitmap;
    private final int maxParticles;
    private final long timeToLive;
    private final float dpToPxScale;
    private final List<Particle> active = new ArrayList<>();

    private ViewGroup parentView;
    private float speedMin, speedMax;
    private float rotationSpeedMin, rotationSpeedMax;
    private float scaleMin = 1f, scaleMax = 1f;
    private float acceleration;
    private int accelerationAngle;
    private long fadeOutMillis;
    private long startTime;

    private int emitterXMin, emitterXMax, emitterYMin, emitterYMax;
    private int activated;

    public ParticleSystem(Activity a, int maxParticles, int drawableRedId, long timeToLive) {
        this.parentView = (ViewGroup) a.findViewById(android.R.id.content);
        this.maxParticles = maxParticles;
        this.timeToLive = timeToLive;
        final DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        this.dpToPxScale = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        this.bitmap = toBitmap(a.getResources().getDrawable(drawableRedId, a.getTheme()));
    }

    /**
     * Every drawable that is not a BitmapDrawable is drawn once into a bitmap at its intrinsic
     * size (at least 1x1) and used as a still particle; Leonids instead plays an
     * AnimationDrawable's frames as animated particles and emits nothing for other drawable types.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        final Bitmap bmp = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /** Speed in dp per millisecond, in any direction. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin * dpToPxScale;
        this.speedMax = speedMax * dpToPxScale;
        return this;
    }

    /** Rotation speed in degrees per second. */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.rotationSpeedMin = minRotationSpeed;
        this.rotationSpeedMax = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.scaleMin = minScale;
        this.scaleMax = maxScale;
        return this;
    }

    /** Acceleration in pixels per square millisecond, toward the angle (degrees, 0 = right, 90 = down). */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setParentViewGroup(ViewGroup viewGroup) {
        this.parentView = viewGroup;
        return this;
    }

    public ParticleSystem setStartTime(long time) {
        this.startTime = time;
        return this;
    }

    /** Particles fade to transparent over the last milisecondsBeforeEnd of their life. */
    public ParticleSystem setFadeOut(long milisecondsBeforeEnd) {
        this.fadeOutMillis = milisecondsBeforeEnd;
        return this;
    }

    /**
     * Emits particlesPerSecond from the emitter's edge given by gravity for emittingTime milliseconds.
     */
    public void emit(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
        configureEmitter(emitter, gravity);
        final ParticleField field = new ParticleField(parentView.getContext());
        parentView.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final float perMillisecond = particlesPerSecond / 1000f;
        final ValueAnimator animator = ValueAnimator.ofInt(0, (int) (emittingTime + timeToLive));
        animator.setDuration(emittingTime + timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            final long t = startTime + (Integer) animation.getAnimatedValue();
            while (t < emittingTime && activated < maxParticles && activated < perMillisecond * t) {
                activate(t);
            }
            for (int i = active.size() - 1; i >= 0; i--) {
                if (!active.get(i).update(t)) {
                    active.remove(i);
                }
            }
            field.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parentView.removeView(field);
                active.clear();
            }
        });
        animator.start();
    }

    private void configureEmitter(View emitter, int gravity) {
        final int[] parentLocation = new int[2];
        parentView.getLocationInWindow(parentLocation);
        final int[] location = new int[2];
        emitter.getLocationInWindow(location);
        final int left = location[0] - parentLocation[0];
        final int top = location[1] - parentLocation[1];
        final int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            emitterXMin = emitterXMax = left;
        } else if (horizontal == Gravity.RIGHT) {
            emitterXMin = emitterXMax = left + emitter.getWidth();
        } else if (horizontal == Gravity.CENTER_HORIZONTAL) {
            emitterXMin = emitterXMax = left + emitter.getWidth() / 2;
        } else {
            emitterXMin = left;
            emitterXMax = left + emitter.getWidth();
        }
        final int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) {
            emitterYMin = emitterYMax = top;
        } else if (vertical == Gravity.BOTTOM) {
            emitterYMin = emitterYMax = top + emitter.getHeight();
        } else if (vertical == Gravity.CENTER_VERTICAL) {
            emitterYMin = emitterYMax = top + emitter.getHeight() / 2;
        } else {
            emitterYMin = top;
            emitterYMax = top + emitter.getHeight();
        }
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private void activate(long now) {
        final Particle p = new Particle();
        p.startTime = now;
        p.x0 = between(emitterXMin, emitterXMax) - bitmap.getWidth() / 2f;
        p.y0 = between(emitterYMin, emitterYMax) - bitmap.getHeight() / 2f;
        final double angle = Math.toRadians(between(0, 360));
        final float speed = between(speedMin, speedMax);
        p.vx = (float) (speed * Math.cos(angle));
        p.vy = (float) (speed * Math.sin(angle));
        final double accelAngle = Math.toRadians(accelerationAngle);
        p.ax = (float) (acceleration * Math.cos(accelAngle));
        p.ay = (float) (acceleration * Math.sin(accelAngle));
        p.rotationSpeed = between(rotationSpeedMin, rotationSpeedMax);
        p.scale = between(scaleMin, scaleMax);
        active.add(p);
        activated++;
    }

    private final class Particle {
        long startTime;
        float x0, y0, vx, vy, ax, ay, rotationSpeed, scale;
        float x, y, rotation;
        int alpha = 255;

        /** Moves the particle to time now; false once it has lived its time. */
        boolean update(long now) {
            final long t = now - startTime;
            if (t > timeToLive) {
                return false;
            }
            x = x0 + vx * t + ax * t * t / 2;
            y = y0 + vy * t + ay * t * t / 2;
            rotation = rotationSpeed * t / 1000f;
            final long left = timeToLive - t;
            alpha = fadeOutMillis > 0 && left < fadeOutMillis ? (int) (255 * left / fadeOutMillis) : 255;
            return true;
        }
    }

    private final class ParticleField extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle p : active) {
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                canvas.scale(p.scale, p.scale, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                paint.setAlpha(p.alpha);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                canvas.restore();
            }
        }
    }
}
