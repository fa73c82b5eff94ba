/*
 * Describes one clicker question: its number, the window in which answers are taken, and how many
 * choices it offers. Instances are fixed once built and appear as the clickerDetail list of a
 * lesson.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * クリッカー情報<br>
 */
public class ClickerModel {
    /**
     * Kept as a String, so question numbers are compared as text rather than as numbers.
     */
    private String questionNo; // 設問番号
    private String startDate; // 回答開始日時
    private String endDate; // 回答終了日時
    /**
     * Number of choices the question offers, not a count of answers received.
     */
    private int answerCount; // 選択肢数

    public ClickerModel(String questionNo, String startDate, String endDate, int answerCount) {
        this.questionNo = questionNo;
        this.startDate = startDate;
        this.endDate = endDate;
        this.answerCount = answerCount;
    }

    public String getQuestionNo() {
        return questionNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getAnswerCount() {
        return answerCount;
    }
}
