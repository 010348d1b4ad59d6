package com.ralvovio.presentation.remote

/**
 * A remote-config reply with a code other than "0".
 */
class RemoteException(val code: Int, message: String?) : RuntimeException(message)
