/*
 * Sends poll requests to the poll API server as POSTs through one shared asynchronous HTTP client
 * and turns each JSON reply into a result object with Gson. Each of the four request methods
 * builds RequestParams from a Poll or from keys, posts to a path joined by buildUrl, and reports
 * through Callbacks. All four handlers map result codes the same way: 0 calls onSuccess, -131
 * calls onError with an empty string, -100 and -101 give localized messages, and any other code
 * passes the server's msg on. onSuccess receives the endpoint's own BasicResult subclass, which
 * the caller casts to read its extra field.
 */
package com.zalleria.powwow.android.poll;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.util.List;

public class PollClient {
    /**
     * One client serves every request in the class; each call returns at once, and responses
     * arrive later in the handlers.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * The yyyy-MM-dd format applies only to fields typed as Date; string timestamps such as
     * enddatetime pass through unchanged.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd")
            .create();

    private static String buildUrl(String path) {
        // Every path starts with "/", and the base server address ends with one, so only one is
        // kept.
        String base = Utils.mApps.getApiPollServer();
        // When only one side has the slash, the path is appended unchanged.
        return new StringBuilder()
                .append(base)
                .append(base.endsWith("/") && path.startsWith("/") ? path.substring(1) : path)
                .toString();
    }

    /**
     * Posts to any path on the poll server with the caller's own handler. The base address is read
     * again on every call, so a changed server address applies to the next request.
     */
    public static void postNew(String uri, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        httpClient.post(buildUrl(uri), params, responseHandler);
    }

    /**
     * The reply shape every handler reads: result is the status code, and msg is the server's text
     * passed on for codes without a local message.
     */
    public static class BasicResult {
        public int result;
        public String msg;
    }

    /**
     * A null Callbacks is allowed; every handler checks for it before calling.
     */
    public interface Callbacks {
        void onSuccess(BasicResult result);
        void onError(String errorMessage);
    }

    /**
     * Reply of /poll/add.json, which carries pollno along with the status.
     */
    public static class AddPollResult extends BasicResult {
        public String pollno;
    }

    /**
     * allowcnt is sent as its decimal string. The request is only queued and the method returns at
     * once, so the debug log below runs before any reply.
     */
    public static void sendPoll(Poll poll, Callbacks callbacks) {
        RequestParams param = new RequestParams();

        param.put("pollkey", poll.pollkey);
        param.put("polltype", poll.polltype);
        param.put("allowcnt", poll.allowcnt +"");
        param.put("startdatetime", poll.startdatetime);
        param.put("enddatetime", poll.enddatetime);
        param.put("items", poll.getItems());
        param.put("userkey", poll.userkey);
        param.put("svctype", poll.svctype);
        param.put("usernm", poll.usernm);
        param.put("title", poll.title);
        param.put("guesttype", poll.guesttype);
        param.put("pollgroupno", poll.pollgroupno);

        postNew("/poll/add.json", param, new AsyncHttpResponseHandler() {

            // message is filled before a callback is chosen. On code 0 it stays empty and is not
            // passed on, and on -131 it is ignored.
            String message = "";

            @Override
            public void onSuccess(String response) {
                AddPollResult result = GSON.fromJson(response, AddPollResult.class);
                if (result.result == 0)
                    message = "";
                else if (result.result == -100)
                    message = Utils.getString(R.string.error_database_problem);
                else if (result.result == -101)
                    message = Utils.getString(R.string.error_invalid_parameters);
                else
                    message = result.msg;

                if (callbacks != null) {
                    // Code -131 reports an empty string, which PollAnswerDialog's error handler
                    // treats as nothing to show.
                    if (result.result == 0)
                        callbacks.onSuccess(result);
                    else if (result.result == -131)
                        callbacks.onError("");
                    else
                        callbacks.onError(message);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("PollClient", "OnFailure!", t);
                if (callbacks != null) {
                    callbacks.onError(t.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                Log.d("PollClient", "onFailure\n" + content);
                if (callbacks != null) {
                    callbacks.onError(e.getMessage());
                }
            }
        });


        Log.d("Poll_debugging", "sendPoll 했음");
    }

    /**
     * The Poll is read from the reply's map field.
     */
    public static class GetPollResult extends BasicResult {
        public Poll map;
    }

    /**
     * Same code mapping as sendPoll; callers cast the result to GetPollResult to reach map.
     */
    public static void getPoll(String pollno, Callbacks callbacks) {
        RequestParams params = new RequestParams();

        params.put("pollno", pollno);

        postNew("/poll/get.json", params, new AsyncHttpResponseHandler() {
            String message = "";

            @Override
            public void onSuccess(String response) {
                GetPollResult result = GSON.fromJson(response, GetPollResult.class);
                if (result.result == 0) {
                    message = "";
                } else if (result.result == -100) {
                    message = Utils.getString(R.string.error_database_problem);
                } else if (result.result == -101) {
                    message = Utils.getString(R.string.error_invalid_parameters);
                } else {
                    message = result.msg;
                }

                if (callbacks != null) {
                    if (result.result == 0)
                        callbacks.onSuccess(result);
                    else if (result.result == -131)
                        callbacks.onError("");
                    else
                        callbacks.onError(message);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("PollClient", "OnFailure!", t);
                if (callbacks != null) {
                    callbacks.onError(t.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                Log.d("PollClient", "onFailure\n" + content);
                if (callbacks != null) {
                    callbacks.onError(e.getMessage());
                }
            }
        });

        Log.d("Poll_debugging", "getPoll 끝");
    }

    /**
     * Sends the poll number, the user fields and poll.getSelectedItems() as pollitemno. The reply
     * is parsed as a plain BasicResult because only its status is used.
     */
    public static void sendAnswer(Poll poll, Callbacks callbacks) {
        RequestParams params = new RequestParams();

        params.put("pollno", poll.pollno);
        params.put("polltype", poll.polltype);
        params.put("userkey", poll.userkey);
        params.put("svctype", poll.svctype);
        params.put("usernm", poll.usernm);
        params.put("guesttype", poll.guesttype);
        params.put("pollitemno", poll.getSelectedItems());

        postNew("/poll/answer/add.json", params, new AsyncHttpResponseHandler() {

            String message = "";

            @Override
            public void onSuccess(String response) {
                BasicResult result = GSON.fromJson(response, BasicResult.class);
                if (result.result == 0)
                    message = "";
                else if (result.result == -100)
                    message = Utils.getString(R.string.error_database_problem);
                else if (result.result == -101)
                    message = Utils.getString(R.string.error_invalid_parameters);
                else
                    message = result.msg;

                if (callbacks != null) {
                    if (result.result == 0)
                        callbacks.onSuccess(result);
                    else if (result.result == -131)
                        callbacks.onError("");
                    else
                        callbacks.onError(message);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("PollClient", "OnFailure!", t);
                if (callbacks != null) {
                    callbacks.onError(t.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                Log.d("PollClient", "onFailure\n" + content);
                if (callbacks != null) {
                    callbacks.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * The polls of the reply are read from its list field.
     */
    public static class GetActivePollListResult extends BasicResult {
        public List<Poll> list;
    }

    /**
     * Asks for the active polls of pollKey and userKey; a caller casts the result to
     * GetActivePollListResult to read list.
     */
    public static void getActiveList(String pollKey, String userKey, Callbacks callbacks) {
        RequestParams params = new RequestParams();

        params.put("pollkey", pollKey);
        params.put("userkey", userKey);

        postNew("/poll/active/list.json", params, new AsyncHttpResponseHandler() {
            String message = "";

            @Override
            public void onSuccess(String response) {
                GetActivePollListResult result = GSON.fromJson(response, GetActivePollListResult.class);
                if (result.result == 0) {
                    message = "";
                } else if (result.result == -100) {
                    message = Utils.getString(R.string.error_database_problem);
                } else if (result.result == -101) {
                    message = Utils.getString(R.string.error_invalid_parameters);
                } else {
                    message = result.msg;
                }

                if (callbacks != null) {
                    if (result.result == 0)
                        callbacks.onSuccess(result);
                    else if (result.result == -131)
                        callbacks.onError("");
                    else
                        callbacks.onError(message);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("PollClient", "OnFailure!", t);
                if (callbacks != null) {
                    callbacks.onError(t.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                Log.d("PollClient", "onFailure\n" + content);
                if (callbacks != null) {
                    callbacks.onError(e.getMessage());
                }
            }
        });
    }

}
