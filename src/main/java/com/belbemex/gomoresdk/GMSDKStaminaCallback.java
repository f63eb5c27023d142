package com.belbemex.gomoresdk;

public interface GMSDKStaminaCallback {
    /**
     * Função de callback:
     * @code(20002),  A API não foi inicializada, primeira chamada CheckSecret
     * @code(20003),  A API não foi inicializada, chamada CheckSecret mais do que 10 vezes
     */
    void statusError(int errorCode);

    /**
     * Função de callback sem erro
     */
    void success();
}
