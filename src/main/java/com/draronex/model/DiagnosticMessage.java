/*
 * Serializable payload with an app id, a numeric code and a text body, wrapping a family of nested
 * static message types that each describe one diagnostic screen, such as topology trees, live
 * data, fault codes, input forms, file pickers, payment state and hex views. Most types only hold
 * public fields. Types with toJsonString build JSON by hand and pass nested arrays to static
 * toJsonArrayString helpers on ButtonItem, ACTItem, GridRow, CDSItem and AirCylinder. Fields
 * tagged @JSONField(serialize = false, deserialize = false) stay out of fastjson output and input.
 * ACTMessage and SpecMessage come from Netty Recycler pools: take one with newInstance, fill it,
 * and call recycle when finished.
 */
package com.draronex.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.common.MiscUtils;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Top-level envelope; every nested type below is static, so none keeps a reference to an enclosing
 * DiagnosticMessage and each can be built on its own.
 */
public class DiagnosticMessage implements Serializable {

		//消息头
	private	String appId;
	private int code;

	private String body;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId){this.appId = appId;}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}


	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Builds the object by concatenation: appId and body pass through
	 * MiscUtils.deleteSpecifiedCharactersForJson and are then wrapped in quotes, while code is
	 * written as a bare number, e.g. appId "a1", code 7, body "ok" gives
	 * {"appId":"a1","code":7,"body":"ok"} when the helper leaves those strings unchanged.
	 */
	public String tojson() {
		String json = "{";
		json += "\"appId\":\"" + MiscUtils.deleteSpecifiedCharactersForJson(appId) + "\"";
		json += ",\"code\":" + code + "";
		json += ",\"body\":\"" + MiscUtils.deleteSpecifiedCharactersForJson(body)+ "\"";
		json += "}";
		return json;
	}


	//拓扑图节点

	public static class nodesDTO implements Serializable {

		/**
		 * These eight fields repeat, with the same names and types, in linesDTO and promptDTO, so
		 * a node, a branch and a root carry the same descriptive data and differ only in their
		 * child lists.
		 */
		private String name;
		private String abbr;
		private int topotype;
		private int nodetype;
		private int status;
		private String string;
		private int checked;
		private int dtccount;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAbbr() {
			return abbr;
		}

		public void setAbbr(String abbr) {
			this.abbr = abbr;
		}

		public int getTopotype() {
			return topotype;
		}

		public void setTopotype(int topotype) {
			this.topotype = topotype;
		}

		public int getNodetype() {
			return nodetype;
		}

		public void setNodetype(int nodetype) {
			this.nodetype = nodetype;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getString() {
			return string;
		}

		public void setString(String string) {
			this.string = string;
		}

		public int getChecked() {
			return checked;
		}

		public void setChecked(int checked) {
			this.checked = checked;
		}

		public int getDtccount() {
			return dtccount;
		}

		public void setDtccount(int dtccount) {
			this.dtccount = dtccount;
		}
	}

	//拓扑图枝节点
	public static class linesDTO implements Serializable {

		private String name;
		private String abbr;
		private int topotype;
		private int nodetype;
		private int status;
		private String string;
		private int checked;
		private int dtccount;
		/**
		 * Children of this branch; a branch holds only leaf nodesDTO entries, and no field here
		 * leads back to linesDTO or promptDTO.
		 */
		private List<nodesDTO> nodes;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAbbr() {
			return abbr;
		}

		public void setAbbr(String abbr) {
			this.abbr = abbr;
		}

		public int getTopotype() {
			return topotype;
		}

		public void setTopotype(int topotype) {
			this.topotype = topotype;
		}

		public int getNodetype() {
			return nodetype;
		}

		public void setNodetype(int nodetype) {
			this.nodetype = nodetype;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getString() {
			return string;
		}

		public void setString(String string) {
			this.string = string;
		}

		public int getChecked() {
			return checked;
		}

		public void setChecked(int checked) {
			this.checked = checked;
		}

		public int getDtccount() {
			return dtccount;
		}

		public void setDtccount(int dtccount) {
			this.dtccount = dtccount;
		}

		public List<nodesDTO> getNodes() {
			return nodes;
		}

		public void setNodes(List<nodesDTO> nodes) {
			this.nodes = nodes;
		}
	}

	//拓扑图根节点
	public static class promptDTO implements Serializable {

		private String name;
		private String abbr;
		private int topotype;
		private int nodetype;
		private int status;
		private String string;
		private int checked;
		private int dtccount;
		/**
		 * Branches hanging off this root, typed as a concrete ArrayList rather than List, so
		 * setLines accepts only ArrayList instances.
		 */
		private ArrayList<linesDTO> lines;
		/**
		 * Nested roots of the same type, which makes the tree recursive: a promptDTO can fork into
		 * further promptDTO values, each with its own lines and forks.
		 */
		private ArrayList<promptDTO> forks;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAbbr() {
			return abbr;
		}

		public void setAbbr(String abbr) {
			this.abbr = abbr;
		}

		public int getTopotype() {
			return topotype;
		}

		public void setTopotype(int topotype) {
			this.topotype = topotype;
		}

		public int getNodetype() {
			return nodetype;
		}

		public void setNodetype(int nodetype) {
			this.nodetype = nodetype;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getString() {
			return string;
		}

		public void setString(String string) {
			this.string = string;
		}

		public int getChecked() {
			return checked;
		}

		public void setChecked(int checked) {
			this.checked = checked;
		}

		public int getDtccount() {
			return dtccount;
		}

		public void setDtccount(int dtccount) {
			this.dtccount = dtccount;
		}

		public ArrayList<linesDTO> getLines() {
			return lines;
		}

		public void setLines(ArrayList<linesDTO> lines) {
			this.lines = lines;
		}

		public ArrayList<promptDTO> getForks() {
			return forks;
		}

		public void setForks(ArrayList<promptDTO> forks) {
			this.forks = forks;
		}
	}




	//故障诊断传过来的拓扑图
	public static class TopologicalDiagramBean implements Serializable {

		/**
		 * Pairs the topology tree rooted at promptDTO with window indexes, buttons and items of
		 * the same types ACTMessage uses; SpecMessage holds one of these in its
		 * topologicalDiagramBean field.
		 */
		public String title;
		public int winLeftIndex;
		public int winRightIndex;
		public boolean showMode;
		public promptDTO promptDTO;
		public List<DTCMessage.ButtonItem> buttons;
		public List<ACTMessage.ACTItem> items;

	}
	/**
	 * 获取idm相关信息的信息
	 */
	public static class CtrlIDMMessage implements Serializable{
		public long idm;
		public String packName;
	}
	/**
	 * 显示按钮或隐藏按钮
	 */
	public static class CtrlPinMessage implements Serializable{
		public boolean showBtn;
	}
	/**
	 * 控制类
	 */
	public static class CtrlMessage<T>{
		/**
		 * Defaults to 0 when unset; data is the generic payload whose type the caller picks
		 * through T.
		 */
		public int msgType = 0;
		public T data;
	}
	//货架样式
	public static class ShelfMessage extends GridMessage implements Serializable{
		/**
		 * Serialized by the overriding toJsonString next to the title and rows inherited from
		 * GridMessage.
		 */
		public DTCMessage.ButtonItem[] buttons;//动态对象根据key展示

		public int focus;//重点按钮序号

		@Override
		public String toJsonString() {
			// Extends the GridMessage output with buttons and focus; rows go through
			// GridRow.toJsonArrayString and buttons through ButtonItem.toJsonArrayString, so a
			// null array becomes the JSON literal null and an empty one becomes [], while focus is
			// written unquoted through %s.
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rows\":%s,\"buttons\":%s,\"focus\":%s}",
					title, GridRow.toJsonArrayString(rows),DTCMessage.ButtonItem.toJsonArrayString(buttons),focus);
		}
	}

	//力矩搜索（参照UI文档）
	public static class SmartMessage implements Serializable{
		public String title;
		public int bottomBtnState;//等于3时底部按钮才显示，值为其他的都不显示
		public String bottomBtnText;
		public int count;
		public SmartItem[] items;
		public static class SmartItem implements Serializable{
			public String button;
			public String name;
			public String status;
			public String result;
			public String flag;
			public int current;
			public int total;
			public int btnState;//0代表不需要显示 1是“模拟输入” 2是"重试" 3是"选择文件"

		}
	}


	//电源曲线（参照UI文档）
	public static class PowerGraphMessage implements Serializable{
		public String title;
		public int[] speedLines;
		public EngineRoteSpeed engineRoteSpeed;
		public int[] yLines;

		/**
		 * Byte constants of the same type as AirCylinder.state, for filling that field.
		 */
		public static final byte CYLINDER_STAT_NONE = 0;
		public static final byte CYLINDER_STAT_DISABLE = 1;
		public static final byte CYLINDER_STAT_NORMAL = 2;
		public static final byte CYLINDER_STAT_PRESSED = 3;

		public static class EngineRoteSpeed implements Serializable{
			public String name;
			public float percent;
			public int value;
			public String unit;

			/**
			 * percent is appended through float-to-string conversion, so 0.5f appears as 0.5; a
			 * null name or unit is written as the text null between quotes.
			 */
			public String toJsonString() {
				String json = "{";
				json += "\"name\":\"" + name + "\"";
				json += ",\"percent\":" + percent + "";
				json += ",\"value\":" + value + "";
				json += ",\"unit\":\"" + unit+ "\"";
				json += "}";
				return json;
			}

			/**
			 * null gives null and empty gives [], otherwise each element's JSON followed by a
			 * comma; every element must be non-null because its toJsonString is called.
			 */
			public static String toJsonArrayString(EngineRoteSpeed[] data) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				int len = data.length;
				String json = "[";
				for (int i = 0; i < len; i++) {
					json += data[i].toJsonString() + ",";
				}
				// Drops the trailing comma left by the loop; after the empty check the string is
				// always longer than one character here, e.g. elements A and B give "[A,B," then
				// "[A,B" then "[A,B]".
				if(json.length()> 1){
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}
		}

		public static class AirCylinder implements Serializable{
			public int id;
			public byte state;
			public String name;
			public int value;

			/**
			 * state is a byte, so it is written as its decimal value, e.g. CYLINDER_STAT_PRESSED
			 * prints as 3.
			 */
			public String toJsonString() {
				String json = "{";
				json += "\"id\":" + id + "";
				json += ",\"state\":" + state + "";
				json += ",\"name\":\"" + name+ "\"";
				json += ",\"value\":" + value + "";
				json += "}";
				return json;
			}
			public static String toJsonArrayString(AirCylinder[] data) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				int len = data.length;
				String json = "[";
				for (int i = 0; i < len; i++) {
					json += data[i].toJsonString() + ",";
				}
				if(json.length()> 1){
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}

			/**
			 * Renders a list of cylinder rows as an array of arrays by reusing the single-array
			 * overload, e.g. two rows of two cylinders give [[{..},{..}],[{..},{..}]]; a null row
			 * inside the list renders as null in its slot.
			 */
			public static String toJsonArrayString(List<AirCylinder[]> data) {
				if (data == null) {
					return "null";
				}
				if (data.size() == 0) {
					return "[]";
				}
				String json = "[";
				for (AirCylinder[] single : data) {
					json += toJsonArrayString(single) + ",";
				}
				if(json.length()> 1){
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}
		}
		public AirCylinder[] airCylinders;
		public List<AirCylinder[]> historyLines;
		public DTCMessage.ButtonItem[] buttons;
		public String helpContent;

		/**
		 * Requires engineRoteSpeed to be set, because its toJsonString is called directly, whereas
		 * the arrays go through helpers that map null to null; title and helpContent are placed
		 * inside quotes as given.
		 */
		public String toJsonString() {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"speedLines\":%s,\"engineRoteSpeed\":%s,\"yLines\":%s,\"airCylinders\":%s," +
							"\"historyLines\":%s,\"buttons\":%s,\"helpContent\":\"%s\"}",
					title, intArrayToJsonString(speedLines),engineRoteSpeed.toJsonString(),intArrayToJsonString(yLines),
					AirCylinder.toJsonArrayString(airCylinders),
					AirCylinder.toJsonArrayString(historyLines),DTCMessage.ButtonItem.toJsonArrayString(buttons),helpContent);
		}


		/**
		 * Integer form of the same array pattern with values left unquoted, e.g. {10, 20, 30}
		 * gives [10,20,30].
		 */
		private static String intArrayToJsonString(int[] data) {
			if (data == null) {
				return "null";
			}
			if (data.length == 0) {
				return "[]";
			}
			int len = data.length;
			String json = "[";
			for (int i = 0; i < len; i++) {
				json += data[i] + ",";
			}
			if(json.length()> 1){
				json = json.substring(0, json.length() - 1);
			}
			json += "]";
			return json;
		}

	}


	//车联网升级页面状态结构
	public static class AdasMessage implements Serializable{
		public String title;

		public static class PictureInfo{
			public String url;
			public String tips;
		}
		public PictureInfo[] images;
		public String contentTitle;
		public String contentText;
		public DTCMessage.ButtonItem[] buttons;
	}

	//输入页面显示的字符
	public static class SInputMessage extends InputMessage implements Serializable{
		public String imgUrl;
		public String contentText;
	}




	//诊断报告消息
	public static class ReportMessage implements Serializable{
		public int errorCode;
		public String errorText;
		public String mileage;
		public String unit;
		public String vehicleName;
		public String vehicleYear;
		public String vehicleNumber;
		public String vin;
	}

	//结束页面消息
	public static class EndMessage implements Serializable{
		public int errorCode;
		public String errorText;
		public int reportId;
		/**
		 * Created eagerly so callers can assign data.showName and data.packageName without first
		 * building a SimplePackage.
		 */
		public SimplePackage data = new SimplePackage();

		public static class SimplePackage{
			public String showName;
			public String packageName;
		}
	}

	//车辆识别信息
	public static class VinDetailMessage implements Serializable {
		public int flag;
		public String scanPath;
		public String text;
		public String title;
		public String vin;
		public String toJsonString() {
			return toJsonStringBuilder().toString();
		}

		/**
		 * Returned as a StringBuilder so toJsonString and other callers can keep appending; fields
		 * come out in the order title, text, flag, vin, scanPath, and StringBuilder appends a null
		 * String as the text null, so an unset vin shows as "null" in quotes.
		 */
		public StringBuilder toJsonStringBuilder() {
			return new StringBuilder().append("{")
					.append("\"title\":").append("\"").append(title).append("\",")
					.append("\"text\":").append("\"").append(text).append("\",")
					.append("\"flag\":").append(flag).append(",")
					.append("\"vin\":").append("\"").append(vin).append("\",")
					.append("\"scanPath\":").append("\"").append(scanPath).append("\"")
					.append("}");
		}
	}

	//pdf消息 -- pdfReader
	public static class PdfMessage implements Serializable{
		public String pdfReaderUrl;
	}

	//图片视图 异步接诊
	public static class PictureMessage implements Serializable{

		public String title;
		public String prompt;
		public String path;
	}



	//编程（屏显示每个数据流内容）
	public static class ProgMessage implements Serializable {
		public String title;
		public ProgItem[] items;

		public static class ProgItem implements Serializable {
			public String value;
			public String explain;
			public String buttonText;
			public byte flag;
		}
	}

	public static class ZooMessage implements Serializable {
		public static final int MSG_TYPE_DOWNLOAD = 0x01;
		public static final int MSG_TYPE_UPLOAD = 0x02;
		public static final int MSG_TYPE_CLOUD_SERVICE_STATE = 0x03;
		public static final int MSG_TYPE_PAY_INFO_QUESTION = 0x04;
		public static final int MSG_TYPE_PAY_MECHANISM = 0x05;
		public static final int MSG_TYPE_PAY_STATE = 0x06;

		public static final int SUBTYPE_PAY = 0x01;
		public static final int SUBTYPE_QUEST = 0x01;


		public UpDownloadState upDownloadState;
		/**
		 * zooType and subType are excluded from fastjson in both directions, so they exist only in
		 * memory and through Java serialization; msgType and the state objects, declared without
		 * the annotation, are serialized normally.
		 */
		@JSONField(serialize = false,deserialize = false)
		public int zooType;
		@JSONField(serialize = false,deserialize = false)
		public int subType;
		public int msgType;
		public CloudServiceState cloudServiceState;
		public PayMechanism payMechanism;
		public PayInformation payInformation;
		public String tradeState;




		public static class UpDownloadState implements Serializable{
			public int stateCode;
			public String stateText;
			public String fileName;
		}
		public static class CloudServiceState implements Serializable{
			public String serviceName;

			public int code;
			public String codText;
			public int subCode;
			public String subCodeText;
		}
		public static class PayInformation implements Serializable{
			public double price;
			public String title;
			public String goodName;
			public double amount;
		}


		public static class PayMechanism implements Serializable{

			public double price;
			public double amount;
			public String goodName;

			public static class Mechanism implements Serializable{
				public static final String MECHANISM_WEIXIN = "WEIXIN";
				public static final String MECHANISM_CARD = "CARD";

				public String payType;
				public String qrcodeImage;
				public String qrcode;
			}

			public Mechanism[] mechanisms;
		}
	}
	//种子隐藏功能消息
	public static class HiddenFuncMessage implements Serializable {
		public static class DataSource implements Serializable{
			public String hexContent;
			public int selectIndex;
			public int selectCount;
		}
		public static class FunctionData implements Serializable{
			public String hexContent;
			public String prompt;
		}
		public DTCMessage.ButtonItem[] buttons;
		public DataSource dataSource;
		public InputMessage.InputField[] fields;
		/**
		 * Raw bytes kept out of fastjson output and input; the hexContent strings in DataSource
		 * and FunctionData are the fields that do serialize.
		 */
		@JSONField(serialize= false,deserialize = false)
		public byte[] binData;
		public FunctionData functionData;
		public String title;
		public String prompt;
	}

	//16进制消息
	public static class HexMessage implements Serializable {
		public static class HexInput implements Serializable{

			public int index;
			public int value;

			/**
			 * Both fields are written as decimal integers, e.g. index 4 and value 255 give
			 * {"index":4,"value":255}.
			 */
			public String toJsonString() {
				return String.format(Locale.ENGLISH, "{\"index\":%d,\"value\":%d}",
						index, value);
			}

		}
		public static class AnyPageParameter implements Serializable{

			public int from;
			public int to;
			public HexInput[] data;

		}

		public String title;
		public String sourceFile;
		public String hexData;
		/**
		 * Excluded from fastjson and also left out of toJsonString, which emits only the hexData
		 * text.
		 */
		@JSONField(serialize= false,deserialize = false)
		public byte[] data;
		/**
		 * Boxed Integer so these can be unset; String.format renders a null argument for %d as the
		 * text null, which lands in the JSON as a bare null.
		 */
		public Integer pageCount;
		public Integer pageIndex;
		public Integer pageSize;
		public String toJsonString() {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"sourceFile\":\"%s\",\"hexData\":\"%s\",\"pageCount\":%d,\"pageIndex\":%d,\"pageSize\":%d}",
					title, sourceFile, hexData, pageCount, pageIndex, pageSize);
		}
	}


	//音频消息播放
	public static class PlayMessage implements Serializable {
		public static enum Alignment {
			LEFT, CENTER, RIGHT
		}

		public static class Column implements Serializable {
			public float widthScale;
			public Alignment alignment;
		}

		public static class Row implements Serializable {
			public String[] cols;
		}

		public String title;
		public int selectedIndex;
		public Column[] columns;
		public Row[] rows;
		public boolean notifyWhenSelectRow;
	}

	//表格多行多列
	public static class GridMessage implements Serializable {
		public static class GridRow implements Serializable {
			public String[] cols;

			/**
			 * Builds the cols array inline: null becomes null, empty becomes [], otherwise each
			 * cell is wrapped in quotes, e.g. cols {"a","b"} gives {"cols":["a","b"]}.
			 */
			public String toJsonString() {
				String grid = null;
				if (cols == null) {
					grid = "null";
				}else if (cols.length == 0) {
					grid ="[]";
				}else {
					int len = cols.length;
					String json = "[";
					for (int i = 0; i < len; i++) {
						json += "\"" + cols[i] + "\",";
					}
					if (json.length() > 1) {
						json = json.substring(0, json.length() - 1);
					}
					json += "]";
					grid = json;
				}
				return  String.format(Locale.ENGLISH, "{\"cols\":%s}", grid);
			}



			/**
			 * Calls toJsonString on every row, so rows must be non-null; the array itself may be
			 * null, giving null, or empty, giving [].
			 */
			public static String toJsonArrayString(GridRow[] data) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				int len = data.length;
				String json = "[";
				for (int i = 0; i < len; i++) {
					json += data[i].toJsonString() + ",";
				}
				if (json.length() > 1) {
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}

		}

		public String title;
		public GridRow[] rows;

		/**
		 * Base JSON for grids; ShelfMessage overrides this to add buttons and focus while keeping
		 * the same title and rows.
		 */
		public String toJsonString() {
			return  String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rows\":%s}", title,GridRow.toJsonArrayString(rows));
		}
	}

	//文件选择
	public static class FileMessage implements Serializable {
		public static class FileItem implements Serializable {
			public String name;
			public boolean isFolder;
		}

		public String title;
		public String folderPath;
		public boolean canInput;
		public boolean canMultiSelected;
		public FileItem[] items;
		public boolean notifyWhenSelectFile;
		public String prompt;
		public String defaultValue;
		public String[] mustSelectedFiles;
		public boolean selectAll;
	}

	//特殊功能(具体查看UI文档设计)消息
	public static class SpecMessage extends ACTMessage implements Serializable {
		/**
		 * Pool for this subclass; Recycler.get calls newObject only when it has nothing to reuse,
		 * and each new instance keeps its handle so recycle can give it back.
		 */
		private static final Recycler<SpecMessage> RECYCLER = new Recycler<SpecMessage>() {
			@Override
			protected SpecMessage newObject(Handle<SpecMessage> handler) {
				SpecMessage specMessage = new SpecMessage();
				specMessage.recyclerHandle = handler;
				return specMessage;
			}
		};
		public String prompt;//提示文本
		@JSONField(serialize = false, deserialize = false)
		private Recycler.Handle<SpecMessage> recyclerHandle;
		public TopologicalDiagramBean topologicalDiagramBean;

		@Override
		public String toJsonString() {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s,\"buttons\":%s,\"prompt\":\"%s\"}",
					title, winLeftIndex, winRightIndex, ACTItem.toJsonArrayString(items), DTCMessage.ButtonItem.toJsonArrayString(buttons),prompt);
		}

		/**
		 * Returns a reused instance whose fields were cleared by its last recycle, or a new one
		 * holding declared defaults.
		 */
		public static SpecMessage newInstance() {
			return RECYCLER.get();
		}

		/**
		 * Clears the same fields as ACTMessage.recycle plus prompt and topologicalDiagramBean, then
		 * returns the instance to the pool. The caller must not touch the message after this call,
		 * because the next newInstance may hand the same object out again.
		 */
		@Override
		public void recycle() {
			title = null;
			winLeftIndex = 0;
			winRightIndex = 0;
			items = null;
			buttons = null;
			showMode = 0;
			prompt = null;
			topologicalDiagramBean = null;
			// The handle is null for instances made with new SpecMessage() outside the pool; those
			// are only cleared here.
			if (recyclerHandle != null) {
				recyclerHandle.recycle(this);
			}
		}
	}

	//实时数据 数据控件
	public static class ACTMessage implements Serializable {
		public static class ACTItem implements Serializable {
			public int id;
			public String name;
			public String unit;//单位
			public String value;
			/**
			 * value is quoted as a string while id stays a bare number, e.g.
			 * {"id":3,"name":"rpm","value":"800","unit":"r/min"}.
			 */
			public String toJsonString() {
				String json = "{";
				json += "\"id\":" + id + "";
				json += ",\"name\":\"" + name+ "\"";
				json += ",\"value\":\"" + value + "\"";
				json += ",\"unit\":\"" + unit+ "\"";
				json += "}";
				return json;
			}


			public static String toJsonArrayString(ACTItem[] data) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				int len = data.length;
				String json = "[";
				for (int i = 0; i < len; i++) {
					json += data[i].toJsonString() + ",";
				}
				if(json.length()> 1){
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}

			@Override
			public String toString() {
				// Joins name, value and unit with commas; id is not included, and a null field
				// prints as null.
				return String.format(Locale.ENGLISH, "%s,%s,%s",name,value,unit);
			}

			/**
			 * Compares by that comma-joined text, so two items with different ids but the same
			 * name, value and unit count as equal.
			 */
			public boolean isEquals(ACTItem other) {
				if(other == null) {
					return false;
				}


				return toString().equals(other.toString());
			}
		}
		/**
		 * Pool behind newInstance; newObject stores the handle on each new instance so recycle can
		 * return it.
		 */
		private static final Recycler<ACTMessage> RECYCLER = new Recycler<ACTMessage>() {
			@Override
			protected ACTMessage newObject(Handle<ACTMessage> handler) {
				ACTMessage ACTMessage = new ACTMessage();
				ACTMessage.recyclerHandle = handler;
				return ACTMessage;
			}
		};

		public String title;//控件标题
		public int winLeftIndex = 0;//滚动显示窗口左侧位置
		public int winRightIndex = 0;//滚动显示窗口右侧位置
		public ACTItem[] items;//动态对象根据key展示
		public DTCMessage.ButtonItem[] buttons;//动态对象根据key展示
		public int showMode;//显示模型 为1的时候 label text需要隐藏
		/**
		 * Pool bookkeeping, excluded from fastjson so it never appears in serialized output.
		 */
		@JSONField(serialize = false, deserialize = false)
		private Recycler.Handle<ACTMessage> recyclerHandle;

		public String toJsonString() {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s,\"buttons\":%s,\"showMode\":%s}",
					title, winLeftIndex, winRightIndex, ACTItem.toJsonArrayString(items), DTCMessage.ButtonItem.toJsonArrayString(buttons), showMode);
		}

		/**
		 * Same layout as toJsonString, but the buttons array is built from pre-rendered strings
		 * instead of ButtonItem objects.
		 */
		public String toJsonString(String[] buttonCache) {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s,\"buttons\":%s,\"showMode\":%s}",
					title, winLeftIndex, winRightIndex, ACTItem.toJsonArrayString(items), fromButtonCache(buttonCache), showMode);
		}
		/**
		 * Entries are inserted as-is without quotes, so each must already be a JSON value such as
		 * the output of ButtonItem.toJsonString; e.g. one entry {"key":1,...} becomes
		 * [{"key":1,...}].
		 */
		private String fromButtonCache(String[] buttonCache) {
			if (buttonCache == null) {
				return "null";
			}
			if (buttonCache.length == 0) {
				return "[]";
			}
			int len = buttonCache.length;
			String json = "[";
			for (int i = 0; i < len; i++) {
				json += buttonCache[i] + ",";
			}
			if(json.length()> 1){
				json = json.substring(0, json.length() - 1);
			}
			json += "]";
			return json;
		}


		/**
		 * Takes an instance from the pool, or builds one through newObject when the pool is empty.
		 */
		public static ACTMessage newInstance() {
			return RECYCLER.get();
		}

		/**
		 * Resets title, window indexes, items, buttons and showMode to their declared defaults
		 * before handing the object back, so a reused instance starts from the same state as a new
		 * one.
		 */
		public void recycle() {

			title = null;
			winLeftIndex = 0;
			winRightIndex = 0;
			items = null;
			buttons = null;
			showMode = 0;
			if (recyclerHandle != null) {
				recyclerHandle.recycle(this);
			}
		}
	}

	//版本信息展示
	public static class VersionMessage implements Serializable {
		public static class VersionItem implements Serializable {
			public String name;
			public String value;
		}

		public String title;//控件标题
		public VersionItem[] items;//动态对象根据key展示
		public boolean canSelectItem;//是否可选中内容
		public DTCMessage.ButtonItem[] buttons;//按钮项
	}

	//读取传3000点动态获取
	public static class CDSMessage implements Serializable {
		public static class CDSItem implements Serializable {
			public String id;
			public String name;
			public String value;
			public String unit;//单位
			public String help;
			public String ref;
			public String min;
			public String max;
			public String refValue;
			public String refMin;
			public String refMax;
			public String text;
			public String custom;
			public String realMin;
			public String realMax;

			/**
			 * Writes only id, name, value, unit, help, ref, min and max, all quoted, with null
			 * replaced by an empty string; refValue, refMin, refMax, text, custom, realMin and
			 * realMax are not written.
			 */
			public String toJsonString() {
				return String.format(Locale.ENGLISH, "{\"id\":\"%s\",\"name\":\"%s\",\"value\":\"%s\",\"unit\":\"%s\",\"help\":\"%s\",\"ref\":\"%s\",\"min\":\"%s\",\"max\":\"%s\"}",
						id == null ? "" : id, name == null ? "" : name, value == null ? "" : value, unit == null ? "" : unit,
						help == null ? "" : help, ref == null ? "" : ref, min == null ? "" : min, max == null ? "" : max);
			}

			/**
			 * Emits at most len items starting at index start; a null array gives null, and an
			 * empty array or a start at or past the end gives [].
			 */
			public static String toJsonArrayString(CDSItem[] data,int start,int len) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				if(data.length <= start){
					return "[]";
				}
				// Clamps the count to the items left, e.g. 10 items, start 8, len 5 gives min(5,
				// 2) = 2, so items 8 and 9; a zero or negative len leaves the loop empty and the
				// result is [].
				int lenx = Math.min(len,data.length - start);

				String json = "[";
				for (int i = start; i < start + lenx ; i++) {
					json += data[i].toJsonString() + ",";
				}
				if(json.length()> 1){
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}
			/**
			 * Whole-array form, delegating with start 0 and the full length.
			 */
			public static String toJsonArrayString(CDSItem[] data) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				return toJsonArrayString(data, 0, data.length);
			}
		}

		public String title;//控件标题
		public CDSItem[] items;//动态对象根据key展示
		public boolean hasHelpBtn;//是否有帮助按钮
		public boolean hasUserBtn1;//用户1
		public boolean hasUserBtn2;//用户2
		public boolean hasReference;//是否有参考值
		public boolean hasReferenceReal;//是否显示实际范围
		public boolean showRefBtn = false;//参照下拉
		public int winLeftIndex; //更新窗口起始帧
		public int winRightIndex;//更新窗口结束桢
		public String userBtn1Text;//用户自定义功能按钮命名
		public String userBtn2Text;
		public boolean showMode;//显示模型 为1的时候 label text需要隐藏

		/**
		 * Serializes every item; hasReferenceReal does not appear in either JSON form.
		 */
		public String toJsonString() {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s,\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s}",
					title, hasHelpBtn,hasUserBtn1,hasUserBtn2,hasReference,showRefBtn,showMode,userBtn1Text,userBtn2Text,winLeftIndex,winRightIndex,CDSItem.toJsonArrayString(items));
		}

		/**
		 * Sends only the visible window from winLeftIndex through winRightIndex inclusive, e.g.
		 * left 2 and right 5 give length 5 - 2 + 1 = 4, so items 2 to 5; if right is below left
		 * the count is zero or less and items is [].
		 */
		public String toJsonString(boolean windowInfo) {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s,\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s,\"userBtn1Text\":\"%s\",\"userBtn2Text\":\"%s\",\"winLeftIndex\":%s,\"winRightIndex\":%s,\"items\":%s}",
					title, hasHelpBtn,hasUserBtn1,hasUserBtn2,hasReference,showRefBtn,showMode,userBtn1Text,userBtn2Text,winLeftIndex,winRightIndex,CDSItem.toJsonArrayString(items,winLeftIndex,winRightIndex - winLeftIndex + 1));
		}
	}

	//主功能界面 图片列表
	public static class ListMessage implements Serializable {
		public  String[] items;//状态菜单
		public String title;//控件标题
		public int maxSelectedNum;//最大允许选中个数
	}

	//信息输入框
	public static class InputMessage implements Serializable {


		/**
		 * 输入框字段类型
		 */
		public enum FieldType {
			//文本类型
			TEXT,
			//十六进制类型
			HEX,
			//整数类型
			NUMERIC,
			//数字与字符 汽车VIN码专用
			NUMERICANDCHARACTER,
			//列表
			LIST,
			//复选框
			CHECKBOX,
		}

		public static class InputField implements Serializable {
			/**
			 * 输入框字段的类型
			 */
			public FieldType fieldType;
			/**
			 * 字段名称文本
			 */
			public String fieldText;
			/**
			 * 是否是必填
			 */
			public boolean isRequired;
			/**
			 * 是否可编辑
			 */
			public boolean enabled;
			/**
			 * 如果字段类型为list 则为点击弹出的列表项
			 * 否则为编辑框中的默认文本
			 */
			public String[] defaultValue;
			/**
			 * 被选中的列表项的值
			 */
			public String selectedValue;
		}

		/**
		 * 标题
		 */
		public String title;

		/**
		 * 输入框字段列表
		 */
		public InputField[] fields;

		/**
		 * 提示文本
		 */
		public String prompt;
	}

	/**
	 * Define the message to display three levels of information such as DTC, ACT, CDS
	 */
	public static class MessageMessage implements Serializable{
		public String title;//控件标题
		public String text;
		public int flag;
		public int index;

		/**
		 * Writes flag and index as integers via %d; a null title or text appears as the text null
		 * inside quotes.
		 */
		public String toJsonString() {
			return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"text\":\"%s\",\"flag\":%d,\"index\":%d}",
					title, text, flag, index);
		}
	}

	/**
	 * Define functions commonly used in 6 files such as DTC, MenuList, etc
	 */
	public static class DTCMessage implements Serializable {
		public static class ButtonItem implements Serializable {
			public int key;
			public String text;
			public int mask;
			public boolean enabled;

			/**
			 * key and mask are turned into strings before %s, so they come out as bare numbers,
			 * e.g. {"key":1,"text":"OK","mask":0,"enabled":true}.
			 */
			public String toJsonString() {
				return String.format(Locale.ENGLISH, "{\"key\":%s,\"text\":\"%s\",\"mask\":%s,\"enabled\":%s}",
						key+"", text, mask+"", enabled);
			}

			/**
			 * Each element's toJsonString is called, so the array must hold no null entries.
			 */
			public static String toJsonArrayString(ButtonItem[] data) {
				if (data == null) {
					return "null";
				}
				if (data.length == 0) {
					return "[]";
				}
				int len = data.length;
				String json = "[";
				for (int i = 0; i < len; i++) {
					json += data[i].toJsonString() + ",";
				}
				if(json.length()> 1){
					json = json.substring(0, json.length() - 1);
				}
				json += "]";
				return json;
			}
		}

		public static class DTCItem implements Serializable {
			public int btnMask;
			public String text;
			public String name;
			public String state;
			public String help;
		}

		public String title;
		public DTCItem[] items;
		public ButtonItem freeze;
		public ButtonItem erase;
		public ButtonItem user1;
		public ButtonItem user2;
	}

	//菜单对话框（menulist）
	public static class MenuMessage implements Serializable {
		public String title;//控件标题
		public String[] items;//状态菜单
	}

	/**
	 * 报警参数
	 */
	public static class TListMessage implements Serializable {
		public static class Item implements Serializable {
			/**
			 * 参数
			 */
			public String text;
			public int status;
			/**
			 * 帮助文本
			 */
			public String help;

			/**
			 * status is a bare number, while a null text or help becomes an empty string in
			 * quotes.
			 */
			public String toJsonString() {
				String json = "{";
				json += "\"status\":" + status + "";
				json += ",\"text\":\"" + (text == null ? "" : text)+ "\"";
				json += ",\"help\":\"" + (help == null ? "" : help)+ "\"";
				json += "}";
				return json;
			}
		}

		public String title;
		public Item[] items;

		/**
		 * Skips null entries and, when items is null, leaves the items key out entirely instead of
		 * writing an empty array.
		 */
		public String toJsonString() {
			// Replaces a null title with an empty string on the object itself, so the field stays
			// empty after this call.
			if (title == null) {
				title = "";
			}
			if (items == null) {
				return "{\"title\":\"" + title + "\"}";
			}
			StringBuilder builder = new StringBuilder();
			builder.append("{\"title\":\"" + title + "\"");
			builder.append(",\"items\":[");
			// valid counts items already written, so a comma goes before every written item except
			// the first; e.g. {A, null, B} gives [A,B] with no leading or doubled comma.
			for (int i = 0,valid = 0; i < items.length; i ++) {
				if (items[i] != null) {
					if (valid >= 1) {
						builder.append("," + items[i].toJsonString());
					} else {
						builder.append(items[i].toJsonString());
					}
					valid ++;
				}
			}
			builder.append("]}");
			return builder.toString();
		}
	}

	public static class VTValueMessage implements Serializable {
		public static class GroupItem {
			public String max;
			public String min;
			public String title;
			public Item[] items;

			/**
			 * Replaces null min, max and title on the object itself; a null items array still
			 * writes the items key, as an empty list.
			 */
			public String toJsonString() {
				if (min == null) {
					min = "";
				}
				if (max == null) {
					max = "";
				}
				if (title == null) {
					title = "";
				}
				StringBuilder builder = new StringBuilder();
				builder.append("{\"min\":\"" + min + "\",\"max\":\"" + max + "\",\"title\":\"" + title + "\"");
				builder.append(",\"items\":[");
				if (items != null) {
					for (int i = 0,valid = 0; i < items.length; i ++) {
						if (items[i] != null) {
							if (valid >= 1) {
								builder.append("," + items[i].toJsonString());
							} else {
								builder.append(items[i].toJsonString());
							}
							valid ++;
						}
					}
				}
				builder.append("]}");
				return builder.toString();
			}
		}

		public static class Item {
			public String value;
			public int id;
			public String text;

			/**
			 * id is a bare number; text and value are quoted, with null turned into an empty
			 * string.
			 */
			public String toJsonString() {
				StringBuilder builder = new StringBuilder();
				builder.append("{\"id\":").append(id)
						.append(",\"text\":\"").append(text == null ? "" : text)
						.append("\",\"value\":\"").append(value == null ? "" : value).append("\"}");
				return builder.toString();
			}
		}

		public String title;
		public boolean all;
		public GroupItem voltage;
		public GroupItem temperature;

		/**
		 * A boolean field already starts as false, so this keeps the same starting value for all.
		 */
		public VTValueMessage () {
			all = false;
		}

		public String toJsonString() {
			if (title == null) {
				title = "";
			}
			StringBuilder builder = new StringBuilder();
			builder.append("{\"title\":\"" + title + "\"");
			builder.append(",\"all\":" + all);
			// A missing group is written as the empty object {} so both keys are always present,
			// e.g. with no temperature the output ends with "temperature":{}}.
			if (voltage != null) {
				builder.append(",\"voltage\":" + voltage.toJsonString());
			} else {
				builder.append(",\"voltage\":{}");
			}
			if (temperature != null) {
				builder.append(",\"temperature\":" + temperature.toJsonString());
			} else {
				builder.append(",\"temperature\":{}");
			}
			builder.append('}');
			return builder.toString();
		}
	}
}
