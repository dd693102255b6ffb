/*
 * Carries a value and a reference name from ConstraintSolver.getResult, which overwrites both
 * defaults.
 */
package com.quaviza.model.diagram;

public class SolverResult
{

    final ConstraintSolver solver;
    String refName;
    double value;

    public SolverResult(ConstraintSolver solver)
    {
        this.solver = solver;
        refName = "";
        value = 0.0;
    }
}
