/*
 * PrintImpl reports a successful open here, and reports both failed opens and closes as failures.
 */
package com.selrador.print.jx.inter;

public interface IConnectCallback {

    void onPrinterConnectSuccess();

    /**
     * @param type 103 when the connection was closed, another value when it could not be opened
     */
    void onPrinterConnectFailed(int type);
}
