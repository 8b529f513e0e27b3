/*
 * Subclasses the imkit ConversationFragment; its only override, onResolveAdapter, returns whatever
 * adapter the superclass resolves for the given context.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Context;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.adapter.MessageListAdapter;

public class ConversationFragmentEx extends ConversationFragment {
    @Override
    public MessageListAdapter onResolveAdapter(Context context) {
        return super.onResolveAdapter(context);
    }
}
