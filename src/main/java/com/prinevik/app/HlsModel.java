/*
 * Has no members, and its private constructor blocks creating instances.
 */
package com.prinevik.app;

final class HlsModel
{
    private HlsModel()
    {
    }
}
