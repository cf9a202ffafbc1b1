package com.obvefen.sdk.service.aidl;

import android.os.IInterface;

/**
 * Remote interface of the ObveFen service.
 */
public interface IObveFenServiceRemote extends IInterface {
}
