package com.daltavan.f1.feature.standings

/**
 * The icon drawn beside a constructor reference row.
 */
internal enum class ConstructorIconKind { Trophy, NoSign, Engine, Person }
