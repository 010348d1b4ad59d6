package com.ralvovio.presentation.bean

/**
 * Reply of calls whose body is not read; a failure code never gets here (HttpInterceptor throws).
 */
class Response
