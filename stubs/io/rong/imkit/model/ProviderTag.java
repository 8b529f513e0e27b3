/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. @ProviderTag ties a message provider to the content
 * class it shows, and says whether rows show the sender and summaries the sender's name.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.MessageContent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SDK's tag also has elements such as hide and centerInHorizontal, which are absent here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderTag {
    Class<? extends MessageContent> messageContent();

    boolean showPortrait() default true;

    boolean showSummaryWithName() default true;
}
