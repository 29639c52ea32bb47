package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The members and combination of a dimension mapping, as its member-mapping sheet lays them out:
 * the target dimensions (model dimensions, whose members are in their member trees) and the source
 * dimensions (the scheme's, listed in bcm_isbaseentlist), each a column pair of code and name. A
 * mapping onto accounts also takes a compute relation and a weight per row.
 */
public class MemAndComVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A dimension of the mapping: number, name and the entity its members are kept in. */
	public static final class Node implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long id;
		private final String number;
		private final String name;
		private final String entity;

		public Node(long id, String number, String name, String entity) {
			this.id = id;
			this.number = number;
			this.name = name;
			this.entity = entity;
		}

		public long getId() {
			return id;
		}

		public String getNumber() {
			return number;
		}

		public String getName() {
			return name;
		}

		public String getEntity() {
			return entity;
		}
	}

	private final List<Node> targetPro = new ArrayList<>();
	private final List<Node> sourcePro = new ArrayList<>();

	/** The layout of a dimension mapping (bcm_isdimmap with its target and source entries). */
	public static MemAndComVO of(DynamicObject dimMap) {
		MemAndComVO vo = new MemAndComVO();
		for (DynamicObject row : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
			DynamicObject dim = row.getDynamicObject("tagdimension");
			if (dim != null) {
				vo.targetPro.add(new Node(dim.getLong("id"), dim.getString("number"), dim.getString("name"),
						dim.getString("membermodel")));
			}
		}
		for (DynamicObject row : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
			DynamicObject dim = row.getDynamicObject("srcdimension");
			if (dim != null) {
				vo.sourcePro.add(new Node(dim.getLong("id"), dim.getString("number"), dim.getString("name"),
						"bcm_isbaseentlist"));
			}
		}
		return vo;
	}

	public List<Node> getTargetPro() {
		return targetPro;
	}

	public List<Node> getSourcePro() {
		return sourcePro;
	}

	/** Whether the mapping's rows take a compute relation and a weight: when it maps onto accounts. */
	public boolean isComputeOprt() {
		for (Node n : targetPro) {
			if (DimTypesEnum.ACCOUNT.getNumber().equals(n.getNumber())) {
				return true;
			}
		}
		return false;
	}
}
