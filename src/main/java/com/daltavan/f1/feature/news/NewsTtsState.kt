/*
 * Playback phases that the news text-to-speech controller reports.
 */
package com.daltavan.f1.feature.news

enum class NewsTtsState { Idle, Playing, Paused }
