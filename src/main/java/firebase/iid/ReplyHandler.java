/*
 * Handles replies posted to the client's looper as Intents. Any messenger extra updates the
 * client's stored channel, and registration replies are parsed and routed by request id through
 * client.handleResponse. Messages that carry no Intent, and registration values without the id
 * prefix, are dropped.
 */
package firebase.iid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes Google Play services' replies to {@link MessengerIpcClientLegacy}: keeps the service's
 * messenger when it sends one, and hands each registration reply to the request whose id it
 * carries.
 */
public class ReplyHandler extends Handler {
    /**
     * Matches "|ID|<id>|" followed by the payload, with one optional colon; "|ID|7|:abc" gives id
     * "7" and payload "abc".
     */
    private static final Pattern REPLY = Pattern.compile("\\|ID\\|([^|]+)\\|:?+(.*)");
    private final MessengerIpcClientLegacy client;

    public ReplyHandler(MessengerIpcClientLegacy client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message message) {
        if (!(message.obj instanceof Intent)) return;
        Intent reply = (Intent) message.obj;
        Object service = reply.getParcelableExtra("google.messenger");
        if (service instanceof Messenger) client.messenger = (Messenger) service;
        if (service instanceof MessengerProxy) client.iidService = (MessengerProxy) service;
        if (!"com.google.android.c2dm.intent.REGISTRATION".equals(reply.getAction())) return;
        String registration = reply.getStringExtra("registration_id");
        if (registration == null) registration = reply.getStringExtra("unregistered");
        String error = reply.getStringExtra("error");
        // A registration value wins over an error; with neither, the empty string never matches
        // and the reply is dropped.
        Matcher matcher = REPLY.matcher(registration != null ? registration : error != null ? error : "");
        if (!matcher.matches()) return;
        Bundle extras = reply.getExtras();
        // The bare payload replaces the prefixed value, so the client sees just the token or
        // error; a value taken from "unregistered" is stored under "registration_id".
        extras.putString(registration != null ? "registration_id" : "error", matcher.group(2));
        client.handleResponse(matcher.group(1), extras);
    }
}
