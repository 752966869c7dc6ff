package com.ironsource.appmanager.offers.database.managers.interfaces;

import android.app.DownloadManager;

import com.ironsource.apeapi.internal.callbacks.ResultListener;
import com.ironsource.appmanager.offers.database.enums.EDirectDownloadStatus;
import com.ironsource.appmanager.offers.database.models.DirectDownloadDBItem;
import com.ironsource.appmanager.offers.database.repositories.DirectDownloadRepository;

public interface IDirectDownloadManager {

    long downloadDirectAndUpdateDBBlocking(DownloadManager.Request request, DirectDownloadDBItem directDownloadDBItem);

    String getDownloadedDirectPathBlocking(long directDownloadEnqueueId);

    void getDownloadStatusAsync(long directDownloadEnqueueId, ResultListener<EDirectDownloadStatus, Void> listener);

    DirectDownloadRepository getDirectDownloadRepository();
}
