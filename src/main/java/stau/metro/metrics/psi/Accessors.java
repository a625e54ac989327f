/*
 * Recognises accessors: the accessor of a record component, a simple getter ("getX" or, for a
 * boolean, "isX", no parameters, a body that only returns a field) and a simple setter ("setX",
 * one parameter, a body that only assigns that parameter to a field). The field must belong to
 * the method's own class and be read or written unqualified or through "this". Only the PSI of the
 * method is read, so compiled and light methods, which have no body, are never accessors here.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiRecordComponent;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiThisExpression;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.util.JavaPsiRecordUtil;
import com.intellij.psi.util.PsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Getters and setters of fields, and record component accessors.
 */
public final class Accessors {

  private Accessors() {
  }

  /** Whether the method is an accessor of a field of its class or of a record component. */
  public static boolean isAccessor(@NotNull PsiMethod method) {
    // A record component's accessor counts even where its implicit field is not at hand.
    return JavaPsiRecordUtil.getRecordComponentForAccessor(method) != null || fieldOf(method) != null;
  }

  /**
   * The field the method gets or sets, or {@code null} when it is no accessor of a known field.
   */
  public static @Nullable PsiField fieldOf(@NotNull PsiMethod method) {
    if (method.isConstructor()) {
      return null;
    }
    PsiRecordComponent component = JavaPsiRecordUtil.getRecordComponentForAccessor(method);
    if (component != null) {
      return JavaPsiRecordUtil.getFieldForComponent(component);
    }
    PsiCodeBlock body = method.getBody();
    PsiStatement[] statements = body == null ? PsiStatement.EMPTY_ARRAY : body.getStatements();
    if (statements.length != 1) {
      return null;
    }
    String name = method.getName();
    PsiParameter[] parameters = method.getParameterList().getParameters();
    if (parameters.length == 0 && isGetterName(name, method)
        && statements[0] instanceof PsiReturnStatement returned) {
      return ownField(returned.getReturnValue(), method);
    }
    if (parameters.length == 1 && hasPrefix(name, "set")
        && statements[0] instanceof PsiExpressionStatement statement
        && statement.getExpression() instanceof PsiAssignmentExpression assignment
        && assignment.getOperationTokenType() == JavaTokenType.EQ
        && PsiUtil.skipParenthesizedExprDown(assignment.getRExpression()) instanceof PsiReferenceExpression value
        && value.getQualifierExpression() == null
        && value.resolve() == parameters[0]) {
      return ownField(assignment.getLExpression(), method);
    }
    return null;
  }

  private static boolean isGetterName(String name, PsiMethod method) {
    if (PsiTypes.voidType().equals(method.getReturnType())) {
      return false;
    }
    return hasPrefix(name, "get") || hasPrefix(name, "is") && PsiTypes.booleanType().equals(method.getReturnType());
  }

  /** A prefix followed by at least one more character, as in "getX" but not "get". */
  private static boolean hasPrefix(String name, String prefix) {
    return name.length() > prefix.length() && name.startsWith(prefix);
  }

  /** The field of the method's class that the expression names plainly or through "this". */
  private static @Nullable PsiField ownField(@Nullable PsiExpression expression, PsiMethod method) {
    if (!(PsiUtil.skipParenthesizedExprDown(expression) instanceof PsiReferenceExpression reference)) {
      return null;
    }
    PsiExpression qualifier = reference.getQualifierExpression();
    if (qualifier != null && !(qualifier instanceof PsiThisExpression self && self.getQualifier() == null)) {
      return null;
    }
    PsiClass owner = method.getContainingClass();
    return reference.resolve() instanceof PsiField field && owner != null && owner.equals(field.getContainingClass())
        ? field : null;
  }
}
