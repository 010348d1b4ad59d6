package com.ralvovio.presentation.entity

/**
 * Base of reply entities; the ret/msg envelope is checked by HttpInterceptor, not read here.
 */
open class ResponseEntity
