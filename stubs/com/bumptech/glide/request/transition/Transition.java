package com.bumptech.glide.request.transition;

/**
 * Stand-in for Glide's Transition (see com.bumptech.glide.Glide): the stand-in animates nothing and
 * hands null.
 */
public interface Transition<R> {
}
