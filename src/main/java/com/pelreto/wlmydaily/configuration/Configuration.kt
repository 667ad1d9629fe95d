/*
 * Holds the web app host and the mutable base URL, which defaults to production.
 */
package com.pelreto.wlmydaily.configuration

const val WEBAPP_HOST = "webapp-stage.example"
var CURRENT_ENV_URL: String = Environment.PROD.env
