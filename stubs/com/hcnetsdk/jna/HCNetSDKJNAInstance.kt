// Stands in for the camera vendor's SDK: its JNA entry, the same native library as HCNetSDK.
package com.hcnetsdk.jna

import com.hikvision.netsdk.HCNetSDK

object HCNetSDKJNAInstance {
    fun getInstance(): HCNetSDK = HCNetSDK.getInstance()
}
