/*
 * Generic response envelope that Gson decodes. Both JsonAdapter annotations route error and result
 * through EmptyStringAsNull. ApiError holds a code and a message. Callers may also build ApiError
 * themselves, as A9910 does for network failures.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import jp.belnonex.campuseme.tokoha.network.EmptyStringAsNull;

/**
 * API応答の共通部<br>
 * status / error / result を受け取る。result は各APIの呼び出し側で個別のBeanに再変換し、data に設定する。
 *
 * @param <T> result の変換先
 */
public class ResApiBase<T> {
    private String status; // ステータス
    @JsonAdapter(EmptyStringAsNull.class)
    private ApiError error; // エラー情報
    @JsonAdapter(EmptyStringAsNull.class)
    private JsonElement result; // 結果
    /**
     * transient keeps Gson from reading or writing this field, so it stays null until a caller
     * runs setData.
     */
    private transient T data; // 結果(変換後)

    public String getStatus() {
        return status;
    }

    public JsonElement getResult() {
        return result;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ApiError getError() {
        return error;
    }

    /**
     * Lets a caller attach a locally built error to a result that never came from the server.
     */
    public void setError(ApiError error) {
        this.error = error;
    }

    /**
     * エラー情報<br>
     */
    public static class ApiError {
        private String code; // エラーコード
        private String message; // エラーメッセージ

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
