package com.almerel.menyentuhqolbi;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// The host's part that Android plays on a device and Robolectric leaves out: it creates the services the app
// starts and hands them their intents, hands bindService the real AudioService's binder, and gives MediaPlayer
// the media info of every track (here each plays for TRACK_MILLIS); its external storage is mounted and its
// media provider is the one of the devices the app targets.
public class Host {
    public static final int TRACK_MILLIS = 90000;

    final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public Host(Application app) {
        this.app = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        AudioService audioService = service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent(app, AudioService.class)));
    }

    // One instance a service class, as on Android while the service runs
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    // Runs what the app started and what its broadcasts and background work bring, until all is quiet
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                quietSince = System.currentTimeMillis();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
