package com.almerel.menyentuhqolbi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// The player service (its playing part follows).
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
