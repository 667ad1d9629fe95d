/*
 * Maps each deployment environment to its base URL; CURRENT_ENV_URL starts out as the PROD entry.
 */
package com.pelreto.wlmydaily.configuration

enum class Environment(val env: String) {
    PROD("https://daily.vendor.example/"),
    STAGE("https://newstage-daily.vendor.example"),
    STAGE2("https://stage2-daily.vendor.example"),
    STAGE3("https://stage3-daily.vendor.example"),
    DEV2("https://dev2-daily.vendor.example")
}
