/*
 * Lists the four scene kinds that each BackgroundTheme is tagged with.
 */
package com.alrevo.game

enum class BackgroundType { CITY, DESERT, JUNGLE, SPACE }
