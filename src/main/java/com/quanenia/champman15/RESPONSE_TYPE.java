/*
 * Lists four outcomes a response can have: success, error, cancel or none.
 */
package com.quanenia.champman15;

enum RESPONSE_TYPE
{
    RESPONSE_SUCCESS,
    RESPONSE_ERROR,
    RESPONSE_CANCEL,
    RESPONSE_NONE
}
