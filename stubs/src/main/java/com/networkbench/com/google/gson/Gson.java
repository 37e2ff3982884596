/* Stand-in for the repackaged Gson in com.networkbench (not served): hands on to com.google.code.gson. */
package com.networkbench.com.google.gson;

public class Gson {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
