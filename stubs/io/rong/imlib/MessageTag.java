/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. @MessageTag names a message type on the wire
 * (objectName) and says whether it is stored and counted as unread.
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SDK's tag also has a messageHandler element, which is absent here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** Not stored in the conversation. */
    int NONE = 0;
    /** Stored in the conversation. */
    int ISPERSISTED = 1;
    /** Counted as unread while the conversation is not open. */
    int ISCOUNTED = 2;

    String value();

    int flag() default ISPERSISTED;
}
