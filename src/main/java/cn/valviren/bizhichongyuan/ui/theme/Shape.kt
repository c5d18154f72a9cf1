package cn.valviren.bizhichongyuan.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

// ===== Shape language: soft, rounded corners =====

val AppShapes =
    Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(18.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )

// Buttons / tags fully rounded (capsule).
val PillShape = RoundedCornerShape(999.dp)

// Art frames: small radius.
val ArtCorner = RoundedCornerShape(12.dp)

// ===== Shared button height =====
val ButtonHeight = 56.dp
