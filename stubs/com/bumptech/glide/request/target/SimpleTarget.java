package com.bumptech.glide.request.target;

import com.bumptech.glide.request.transition.Transition;

/**
 * Stand-in for Glide's SimpleTarget (see com.bumptech.glide.Glide): receives the loaded resource.
 */
public abstract class SimpleTarget<Z> {

    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);
}
