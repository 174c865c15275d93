/*
 * Holds a key URL and IV text, plus volatile cached key bytes.
 */
package com.prinevik.app;

class HlsKey
{
    final String url;

    final String ivHex;

    volatile byte[] cachedBytes;

    HlsKey(String url,
           String ivHex)
    {
        this.url = url;
        this.ivHex = ivHex;
    }
}
