package com.lanbetec.bi.blitzbi.models

/**
 * The remote params, each a string value under its key.
 */
class BlitzParamsResponse : HashMap<String, String>()
