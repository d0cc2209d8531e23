/*
 * Bean holding the request parameters whose names start with an underscore. Each field name must
 * equal the parameter name, underscore included, for the property copy to fill it.
 */
package cz.brireno.smartclient.mvc;

/**
 * Parametry požadavku SmartClientu (začínající "_"), plněné BeanUtils.copyProperties
 *
 */
public class SmartClientRequest {

	private String _class;
	/**
	 * The operation name, e.g. fetch, add, update, remove or reorder in the tests.
	 */
	private String _operationType;
	/**
	 * The tests send sql here together with a short class name, Polozka, instead of a full one.
	 */
	private String _typDat;
	/**
	 * A leading minus sorts descending in the tests; -nazev puts B before A.
	 */
	private String _sortBy;
	private String _textMatchStyle;
	/**
	 * With AdvancedCriteria, the tests also send an operator and repeated criteria JSON objects.
	 */
	private String _constructor;
	private String _distinct;
	/**
	 * A semicolon-separated field list, e.g. id;nazev in the tests.
	 */
	private String _atributy;
	private String _dodatecneAtributy;
	private String _joinObjekty;
	/**
	 * The page bounds are Long; asking for rows 1 to 3 of three matches returned endRow 3 and two
	 * rows.
	 */
	private Long _startRow;
	private Long _endRow;
	/**
	 * The target position for reorder; 0 moved a child to the front in the tests.
	 */
	private Integer _index;

	public String get_class() {
		return _class;
	}

	public void set_class(String _class) {
		this._class = _class;
	}

	public String get_operationType() {
		return _operationType;
	}

	public void set_operationType(String _operationType) {
		this._operationType = _operationType;
	}

	public String get_typDat() {
		return _typDat;
	}

	public void set_typDat(String _typDat) {
		this._typDat = _typDat;
	}

	public String get_sortBy() {
		return _sortBy;
	}

	public void set_sortBy(String _sortBy) {
		this._sortBy = _sortBy;
	}

	public String get_textMatchStyle() {
		return _textMatchStyle;
	}

	public void set_textMatchStyle(String _textMatchStyle) {
		this._textMatchStyle = _textMatchStyle;
	}

	public String get_constructor() {
		return _constructor;
	}

	public void set_constructor(String _constructor) {
		this._constructor = _constructor;
	}

	public String get_distinct() {
		return _distinct;
	}

	public void set_distinct(String _distinct) {
		this._distinct = _distinct;
	}

	public String get_atributy() {
		return _atributy;
	}

	public void set_atributy(String _atributy) {
		this._atributy = _atributy;
	}

	public String get_dodatecneAtributy() {
		return _dodatecneAtributy;
	}

	public void set_dodatecneAtributy(String _dodatecneAtributy) {
		this._dodatecneAtributy = _dodatecneAtributy;
	}

	public String get_joinObjekty() {
		return _joinObjekty;
	}

	public void set_joinObjekty(String _joinObjekty) {
		this._joinObjekty = _joinObjekty;
	}

	public Long get_startRow() {
		return _startRow;
	}

	public void set_startRow(Long _startRow) {
		this._startRow = _startRow;
	}

	public Long get_endRow() {
		return _endRow;
	}

	public void set_endRow(Long _endRow) {
		this._endRow = _endRow;
	}

	public Integer get_index() {
		return _index;
	}

	public void set_index(Integer _index) {
		this._index = _index;
	}
}
