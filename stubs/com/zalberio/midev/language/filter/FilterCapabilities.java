// Stand-in for the host framework: what filters a table or data source can run.
package com.zalberio.midev.language.filter;

import java.util.List;

public record FilterCapabilities(List<GeometryOperator> getGeometryOperators, List<DistanceFilterType> getDistanceFilterTypes,
        GeometryJoinFilterCapability getGeometryJoinFilterCapability, AttributeJoinFilterCapability getAttributeJoinFilterCapability) {

    /** Builds capabilities, starting from a copy of others. */
    public static final class Builder {
        private List<GeometryOperator> m_geometryOperators = List.of();
        private List<DistanceFilterType> m_distanceFilterTypes = List.of();
        private GeometryJoinFilterCapability m_geometryJoin;
        private AttributeJoinFilterCapability m_attributeJoin;

        public Builder() {
        }

        public Builder(FilterCapabilities capabilities) {
            if (capabilities != null) {
                m_geometryOperators = capabilities.getGeometryOperators();
                m_distanceFilterTypes = capabilities.getDistanceFilterTypes();
                m_geometryJoin = capabilities.getGeometryJoinFilterCapability();
                m_attributeJoin = capabilities.getAttributeJoinFilterCapability();
            }
        }

        public Builder setGeometryOperators(GeometryOperator... operators) {
            m_geometryOperators = List.of(operators);
            return this;
        }

        public Builder setDistanceFilterTypes(DistanceFilterType... types) {
            m_distanceFilterTypes = List.of(types);
            return this;
        }

        public Builder setGeometryJoinFilterCapability(GeometryJoinFilterCapability capability) {
            m_geometryJoin = capability;
            return this;
        }

        public Builder setAttributeJoinFilterCapability(AttributeJoinFilterCapability capability) {
            m_attributeJoin = capability;
            return this;
        }

        public FilterCapabilities build() {
            return new FilterCapabilities(m_geometryOperators, m_distanceFilterTypes, m_geometryJoin, m_attributeJoin);
        }
    }
}
