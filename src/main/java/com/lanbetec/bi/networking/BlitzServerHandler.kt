package com.lanbetec.bi.networking

import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.common.BaseUrls
import com.lanbetec.bi.networking.interfaces.IBlitzHttpResponseListener
import com.lanbetec.bi.networking.interfaces.IBlitzResponseListener
import com.lanbetec.bi.networking.interfaces.IBlitzServerHandler
import okhttp3.ResponseBody
import retrofit2.Response

internal class BlitzServerHandler(mBaseUrls: BaseUrls) : IBlitzHttpResponseListener, IBlitzServerHandler {



    private val mBlitzLogger: BlitzLogger by lazy {
        BlitzLogger.getInstance()
    }

    private val BLITZ_INTERNET_ERROR_CODES: ArrayList<Int> = arrayListOf(-1,1,2,100,101,-1001,-1003,-1004,-1005,-1006,
            -1009,-1011,-1018,-1020)

    private val BLITZ_SERVER_ERROR_CODES: ArrayList<Int> = arrayListOf(121,122,123,124,300,301,303,307,308,309,
            310,311,-999,-1002,-1010,-1011,-1013,-1015,-1016,-1017,-1021,-1201,-1202,-1203,-1204,-1205,-1206)

    /**
     * -1011 also appears in the internet and server lists.
     */
    private val BLITZ_BAD_REQUEST_ERROR_CODES: ArrayList<Int> = arrayListOf(-1011)

    private val BLITZ_RECOVERABLE_ERROR_CODES: ArrayList<Int> = arrayListOf(110,111,112,113,120,302,304,305,
            306,-998,-999,-1007,-1008,-1012,-1014,-1019,-1200)


    private val mHttpExecutor: BlitzHttpExecutor = BlitzHttpExecutor(mBaseUrls)

    /**
     * Handles incoming server call
     */
    override fun <T> serverCall(requestBuilder: BlitzRequestBuilder<T>, responseListener : IBlitzResponseListener<T>) {
            // Set before the call starts, so an early answer finds its listener.
            requestBuilder.responseBlock = responseListener
            mHttpExecutor.executeRequest(requestBuilder,this)
    }

    /**
     * Handles server response
     */
    override fun <T> onHttpResponse(requestBuilder: BlitzRequestBuilder<T>, response: Response<ResponseBody>?, throwable: Throwable?) {
        // A body that does not parse fails the call; any other exception, such as one thrown by the
        // listener, is only logged as a warning.
        try {
            val resListener : IBlitzResponseListener<T>? = requestBuilder.responseBlock
            if (resListener != null){
                when{
                    (throwable != null) -> {
                        resListener.failure(throwable ,throwable.message ?:"Some error occurred !!")
                        mBlitzLogger.d("[BlitzBi]", "Got failure response for "+ requestBuilder.responseType +" -- " + requestBuilder.baseUrl + requestBuilder.path + "  -- Error= $throwable")
                    }
                    (response != null) -> {
                        // string() reads the body once.
                        val responseString = response.body()?.string()
                        if (responseString != null){
                            // Parsed with Gson into responseType; if that is unset its getter
                            // throws, and the call fails as with a body that does not parse.
                            val data = try {
                                BlitzParser.getInstance().getmGson().fromJson<T>(responseString,requestBuilder.responseType)
                            } catch (e: Exception) {
                                resListener.failure(e, e.message ?: "Some error occurred !!")
                                return
                            }
                            resListener.success(data)
                            mBlitzLogger.d("[BlitzBi]","Got success response for "+ requestBuilder.reqType +" -- " + requestBuilder.baseUrl + requestBuilder.path +" -- Response=" + responseString)
                        } else {
                            // A success without a body, such as 204, still completes the call.
                            resListener.success(null)
                        }
                    }
                }
            }
        }catch (e:Exception){
            mBlitzLogger.w("[BlitzBi]","Error while handling on Http Response with error",e)
        }
    }
}
