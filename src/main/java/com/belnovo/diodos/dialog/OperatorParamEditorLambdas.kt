/*
 * The names under which the operator form builder (SharedCallback, classId 9) creates the
 * value factories of the operator editor.
 */
package com.belnovo.diodos.dialog

typealias OperatorParamEditorLambda3 = RegexFilterFactory
typealias OperatorParamEditorLambda6 = OperatorChoiceFactory
typealias OperatorParamEditorLambda8 = OperatorFilterFactory
typealias OperatorParamEditorLambda13 = OperatorOpFactory
