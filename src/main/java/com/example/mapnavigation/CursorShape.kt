package com.example.mapnavigation

/** 현위치 커서 모양. rotates가 true이면 GPS 진행 방향에 맞춰 회전한다. */
enum class CursorShape(val rotates: Boolean) { DOT(false), TRIANGLE(true), ARROW(true), CROSS(false) }
