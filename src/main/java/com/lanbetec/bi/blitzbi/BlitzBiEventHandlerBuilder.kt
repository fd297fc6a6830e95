/*
 * Collects the settings needed for a BlitzBiEventSendHandler and then builds one from them.
 * setParams must be called before build, because build reads the lateinit fields and would throw
 * if they were never set. The app id, token and network service are not passed straight to the
 * sender. They are wrapped in a BlitzBiEventDataHandler that build creates.
 */
package com.lanbetec.bi.blitzbi

import android.content.Context
import com.lanbetec.bi.blitzbi.data.BlitzBiEventDataHandler
import com.lanbetec.bi.networking.interfaces.IBlitzDataTransferService

/**
 * class responsible for building the single instance of the sender class [BlitzBiEventSendHandler]
 */
internal class BlitzBiEventHandlerBuilder
{
    private var mBatchSize:Int = 0
    private lateinit var mBaseUrl:String
    private lateinit var mAppId:String
    private lateinit var mAppToken:String
    private lateinit var mNetworkService:IBlitzDataTransferService

    private var mAdTracking:Boolean = false

    private lateinit var mContext: Context

    internal fun setParams(batchSize: Int, baseUrl: String, appId: String, appToken: String, networkService: IBlitzDataTransferService,
                           adTracking: Boolean, context: Context){
        mBatchSize= batchSize
        mBaseUrl = baseUrl
        mAppId= appId
        mAppToken = appToken
        mNetworkService = networkService
        mAdTracking = adTracking
        mContext = context
    }
    // Each call creates a new sender and a new data handler from the current field values, and
    // nothing here caches the result.
    internal fun build():BlitzBiEventSendHandler{

        return BlitzBiEventSendHandler(mBatchSize,mBaseUrl,BlitzBiEventDataHandler(mAppId, mAppToken, mNetworkService), mAdTracking, mContext)
    }


}
