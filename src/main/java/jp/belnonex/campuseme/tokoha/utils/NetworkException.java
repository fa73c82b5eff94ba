/*
 * Checked exception that carries a string id and any number of parameters, with an optional cause.
 * The parameter array is copied when stored and again when returned, so callers can't change the
 * stored values.
 */
package jp.belnonex.campuseme.tokoha.utils;

import java.util.Arrays;

/**
 * ネットワークまわりの例外を処理するExceptionです。
 */
public class NetworkException extends Exception {
    private String id;
    private Object[] params;

    public NetworkException(String id, Object... params) {
        this.id = id;
        this.params = Arrays.copyOf(params, params.length);
    }

    public NetworkException(String id, Throwable cause, Object... params) {
        super(cause);
        this.id = id;
        this.params = Arrays.copyOf(params, params.length);
    }

    public String getId() {
        return id;
    }

    public Object[] getParams() {
        return Arrays.copyOf(params, params.length);
    }
}
