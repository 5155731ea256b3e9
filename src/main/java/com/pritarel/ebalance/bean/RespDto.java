/*
 * Mirrors the server's push-tags reply: a return code plus a result object holding the tag list,
 * filled through the setters and read through the getters.
 */
package com.pritarel.ebalance.bean;

import java.util.List;

/**
 * The server's reply to the push-tags query.
 */
public class RespDto {
    private String retCode;
    private Result result;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Both result and its tagList stay null unless set, so readers must check each level.
     */
    public static class Result {
        private List<String> tagList;

        public List<String> getTagList() {
            return tagList;
        }

        public void setTagList(List<String> tagList) {
            this.tagList = tagList;
        }
    }
}
