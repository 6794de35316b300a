// Stand-in for the host framework: renders select lists and filters as SQL with bound parameters.
// Attribute, comparison and logical filters are generic; each spatial filter is a hook that a
// database's subclass renders.
package com.zalberio.midev.dp.sql.support.internal;

import com.zalberio.midev.data.DataSourceEntityDescription;
import com.zalberio.midev.data.ITableMetadata;
import com.zalberio.midev.feature.IAttributeDefinition;
import com.zalberio.midev.language.filter.AttributeJoinFilter;
import com.zalberio.midev.language.filter.ComparisonFilter;
import com.zalberio.midev.language.filter.ComparisonOperator;
import com.zalberio.midev.language.filter.DistanceFilter;
import com.zalberio.midev.language.filter.EnvelopeFilter;
import com.zalberio.midev.language.filter.GeometryFilter;
import com.zalberio.midev.language.filter.GeometryJoinFilter;
import com.zalberio.midev.language.filter.IFilter;
import com.zalberio.midev.language.filter.LogicalFilter;
import com.zalberio.midev.language.filter.LogicalOperator;
import com.zalberio.midev.language.filter.NearestFilter;
import com.zalberio.midev.language.filter.SelectList;

import java.util.ArrayList;
import java.util.List;

public class FilterToSQL {
    private final ISyntaxSupport m_syntaxSupport;

    public FilterToSQL(ISyntaxSupport syntaxSupport) {
        m_syntaxSupport = syntaxSupport;
    }

    public String quoteIdentifier(String identifier) {
        return m_syntaxSupport.quoteIdentifier(identifier);
    }

    public String getEntityReferenceFromDescription(DataSourceEntityDescription entity) {
        String schema = entity.getNamespace() == null ? null : entity.getNamespace().getSchema();
        String name = quoteIdentifier(entity.getEntityName());
        return schema == null || schema.isEmpty() ? name : quoteIdentifier(schema) + '.' + name;
    }

    /** An attribute name as a column reference; "a.name" (a join's table alias a) gives a."name". */
    public String toColumnReference(String attributeName) {
        int dot = attributeName.indexOf('.');
        return dot < 0 ? quoteIdentifier(attributeName) : attributeName.substring(0, dot) + '.' + quoteIdentifier(attributeName.substring(dot + 1));
    }

    /** The select list (all attributes when null or empty) as SQL. */
    public String toString(SelectList selectList, ITableMetadata tableMetadata) {
        List<String> names = new ArrayList<>();
        if (selectList == null || selectList.isEmpty()) {
            tableMetadata.getAttributeDefinitions().forEach(ad -> names.add(ad.getName()));
        } else {
            names.addAll(selectList);
        }
        List<String> items = new ArrayList<>();
        for (String name : names) {
            IAttributeDefinition ad = tableMetadata.getAttributeDefinitions().get(name);
            items.add(toSelectItem(ad == null ? name : ad.getName(), ad));
        }
        return String.join(", ", items);
    }

    /** One select list item; a qualified name is aliased to itself. */
    protected String toSelectItem(String name, IAttributeDefinition attributeDefinition) {
        return name.indexOf('.') < 0 ? toColumnReference(name) : toColumnReference(name) + " AS " + quoteIdentifier(name);
    }

    /** The filter as a condition, or null for no filter. */
    public SQLFragment<BoundParameter> toSQL(IFilter filter, ITableMetadata tableMetadata) {
        if (filter == null) {
            return null;
        }
        if (filter instanceof LogicalFilter) {
            return toSQL((LogicalFilter) filter, tableMetadata);
        }
        if (filter instanceof ComparisonFilter) {
            ComparisonFilter comparison = (ComparisonFilter) filter;
            SQLFragment.Builder<BoundParameter> builder = new SQLFragment.Builder<>();
            builder.append(toColumnReference(comparison.getAttributeName()));
            if (comparison.getValue() == null) {
                return builder.append(comparison.getOperator() == ComparisonOperator.EQUAL ? " IS NULL" : " IS NOT NULL").toSQLFragment();
            }
            return builder.append(' ').append(comparison.getOperator().toSQL()).append(' ').append(new BoundParameter(comparison.getValue())).toSQLFragment();
        }
        if (filter instanceof AttributeJoinFilter) {
            AttributeJoinFilter join = (AttributeJoinFilter) filter;
            return new SQLFragment<>(toColumnReference(join.getLeftAttributeName()) + ' ' + join.getOperator().toSQL() + ' '
                    + toColumnReference(join.getRightAttributeName()), List.of());
        }
        if (filter instanceof GeometryFilter) {
            return toSQL((GeometryFilter) filter, tableMetadata);
        }
        if (filter instanceof EnvelopeFilter) {
            return toSQL((EnvelopeFilter) filter, tableMetadata);
        }
        if (filter instanceof DistanceFilter) {
            return toSQL((DistanceFilter) filter, tableMetadata);
        }
        if (filter instanceof NearestFilter) {
            return toSQL((NearestFilter) filter, tableMetadata);
        }
        if (filter instanceof GeometryJoinFilter) {
            return toSQL((GeometryJoinFilter) filter, tableMetadata);
        }
        throw new UnsupportedOperationException("Unsupported filter: " + filter);
    }

    private SQLFragment<BoundParameter> toSQL(LogicalFilter filter, ITableMetadata tableMetadata) {
        SQLFragment.Builder<BoundParameter> builder = new SQLFragment.Builder<>();
        if (filter.getLogicalOperator() == LogicalOperator.NOT) {
            return builder.append("NOT (").append(toSQL(filter.getOperands().get(0), tableMetadata)).append(')').toSQLFragment();
        }
        builder.append('(');
        for (int i = 0; i < filter.getOperands().size(); i++) {
            if (i > 0) {
                builder.append(' ').append(filter.getLogicalOperator().name()).append(' ');
            }
            builder.append(toSQL(filter.getOperands().get(i), tableMetadata));
        }
        return builder.append(')').toSQLFragment();
    }

    protected SQLFragment<BoundParameter> toSQL(GeometryFilter filter, ITableMetadata tableMetadata) {
        throw new UnsupportedOperationException("Geometry filters are not supported");
    }

    protected SQLFragment<BoundParameter> toSQL(EnvelopeFilter filter, ITableMetadata tableMetadata) {
        throw new UnsupportedOperationException("Envelope filters are not supported");
    }

    protected SQLFragment<BoundParameter> toSQL(DistanceFilter filter, ITableMetadata tableMetadata) {
        throw new UnsupportedOperationException("Distance filters are not supported");
    }

    protected SQLFragment<BoundParameter> toSQL(NearestFilter filter, ITableMetadata tableMetadata) {
        throw new UnsupportedOperationException("Nearest filters are not supported");
    }

    protected SQLFragment<BoundParameter> toSQL(GeometryJoinFilter filter, ITableMetadata tableMetadata) {
        throw new UnsupportedOperationException("Geometry join filters are not supported");
    }
}
