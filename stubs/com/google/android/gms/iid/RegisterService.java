// Stand-in for Google Play services' instance-ID register service (package com.google.android.gms,
// action com.google.android.c2dm.intent.REGISTER; not on this machine): answers each token request
// with a registration_id made from the request's app id and sender, to a bound client (by the
// message's replyTo) or to a request intent (by its "google.messenger", the request's kid first).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class RegisterService extends Service {
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message request) {
            Message reply = Message.obtain();
            try {
                if (request.obj instanceof Intent) {
                    Intent intent = (Intent) request.obj;
                    reply.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                            .putExtra("registration_id", intent.getStringExtra("kid") + token(intent.getExtras()));
                    ((Messenger) intent.getParcelableExtra("google.messenger")).send(reply);
                } else {
                    Bundle answer = new Bundle();
                    answer.putString("registration_id", token(request.getData().getBundle("data")));
                    reply.arg1 = request.arg1;
                    reply.getData().putBundle("data", answer);
                    request.replyTo.send(reply);
                }
            } catch (RemoteException e) {
                // the asking app is gone: nobody waits for the answer
            }
        }
    });

    /** The token of the asking app instance for the sender it names. */
    private static String token(Bundle request) {
        return request.getString("appid") + ":" + request.getString("sender");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
