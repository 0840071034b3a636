/*
 * Plain holder that pairs received bytes and their valid length with two ids and a response type.
 */
package com.quanenia.champman15;

class ConnectionResponseBuffer
{

  int				id;
  int				classid;
  RESPONSE_TYPE	type;

  byte[]			data;
  int				length;

}
