package com.galnotra.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the publisher SDK's entry point (a sign-in service, not rebuilt here). It
 * keeps the orientation and the observers it is given; notifyObservers is the call the SDK itself
 * makes when it has something to tell the game.
 */
public class LilithSDK {
    public interface Observer {
        void onNotify(String event, String data);
    }

    private static final LilithSDK instance = new LilithSDK();

    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private int orientation;

    public static LilithSDK getInstance() {
        return instance;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void addSDKObserver(Observer observer) {
        observers.add(observer);
    }

    public void notifyObservers(String event, String data) {
        for (Observer observer : observers) {
            observer.onNotify(event, data);
        }
    }
}
