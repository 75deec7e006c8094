package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.os.Binder;

// Hands a client in the same process the service that onBind created it with.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
