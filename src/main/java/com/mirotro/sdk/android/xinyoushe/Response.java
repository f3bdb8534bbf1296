/*
 * A result envelope of code, message and optional data that is passed to listener callbacks.
 * Success uses code 0 and the message "success". failure(String) defaults the code to 1. fromJson
 * parses a reply string, and tryFromJson wraps it so that any JSONException becomes a failure
 * response instead of being thrown.
 */
package com.mirotro.sdk.android.xinyoushe;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    public int code;
    public String message;
    public Object data;

    public static Response failure(int code, String message){
        Response resp = new Response();
        resp.code = code;
        resp.message = message;
        resp.data = null;
        return resp;
    }

    public static Response failure(String message){
        return failure(1,message);
    }

    public static Response fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        Response response = new Response();
        // getInt and getString throw when "code" or "message" is missing or of the wrong type, so
        // both keys are required for a parse to succeed.
        response.code = jsonObject.getInt("code");
        response.message = jsonObject.getString("message");
        // An absent "data" key and a JSON null both end up as Java null. Any other value keeps its
        // org.json type, such as JSONObject, JSONArray, String, a number or Boolean.
        if(jsonObject.has("data") && !jsonObject.isNull("data")){
            response.data = jsonObject.get("data");
        }else{
            response.data = null;
        }
        return response;
    }

    public static Response success(){
        return success(null);
    }

    public static Response success(Object data){
        Response resp = new Response();
        resp.code = 0;
        resp.message = "success";
        resp.data = data;
        return resp;
    }

    public static Response tryFromJson(String jsonString){
        try {
            return Response.fromJson(jsonString);
        } catch (JSONException e) {
            // The code is 1 and the message carries the parser's text.
            return Response.failure("JSON解析失败: " + e.getMessage());
        }
    }

}
