package com.example.mapnavigation

import androidx.compose.runtime.MutableState

/**
 * 참조 도형(선, 다각형) 로드 완료 시 호출되는 핸들러 함수입니다.
 * 로드된 참조 선과 다각형을 기존 상태에 추가합니다.
 *
 * @param newLines 새로 로드된 참조 선들
 * @param newPolygons 새로 로드된 참조 다각형들
 * @param referenceLinesState 기존 참조 선 상태
 * @param referencePolygonsState 기존 참조 다각형 상태
 */
fun onReferenceLinesLoaded(
    newLines: List<StyledPolyline>,
    newPolygons: List<StyledPolygon>,
    referenceLinesState: MutableState<List<StyledPolyline>>,
    referencePolygonsState: MutableState<List<StyledPolygon>>
) {
    // Appends to the existing reference shapes rather than replacing them; loading one file twice
    // duplicates them.
    referenceLinesState.value = referenceLinesState.value + newLines
    referencePolygonsState.value = referencePolygonsState.value + newPolygons
}
