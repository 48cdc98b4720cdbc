package com.daltavan.f1.feature.standings

/**
 * Private at top level, so this enum is visible only within this file.
 */
private enum class ConstructorIconKind { Trophy, NoSign, Engine, Person }
