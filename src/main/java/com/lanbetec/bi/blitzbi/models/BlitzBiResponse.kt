package com.lanbetec.bi.blitzbi.models

/**
 * The events POST's answer; only its arrival matters.
 */
class BlitzBiResponse
