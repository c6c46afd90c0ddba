/*
 * Select item holding an expression and an optional alias. Three convenience constructors chain
 * into the full one, and a null alias, whether given as an Identifier or as an Optional, always
 * ends up as empty.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * One select item: an expression with an optional alias.
 */
public class SingleColumn extends SelectItem {

    private final Expression expression;
    private final Optional<Identifier> alias;

    public SingleColumn(Expression expression) {
        this(expression, Optional.empty());
    }

    public SingleColumn(Expression expression, Identifier alias) {
        // ofNullable turns a null Identifier into an empty alias.
        this(expression, Optional.ofNullable(alias));
    }

    public SingleColumn(Expression expression, Optional<Identifier> alias) {
        this(Optional.empty(), expression, alias);
    }

    public SingleColumn(Optional<NodeLocation> location, Expression expression, Optional<Identifier> alias) {
        super(location);
        this.expression = expression;
        // Normalised so getAlias never returns null.
        this.alias = alias == null ? Optional.empty() : alias;
    }

    public Expression getExpression() {
        return expression;
    }

    public Optional<Identifier> getAlias() {
        return alias;
    }
}
