package jp.belnonex.campuseme.tokoha.network.bean;

/**
 * 結果項目のないAPIの応答<br>
 */
public class ResApiNone {
}
