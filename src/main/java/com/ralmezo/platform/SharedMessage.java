/*
 * Converts between native message bytes and objects: a 16-byte fixed Header, a 276-byte
 * MessageHeader that adds 128-byte title and info fields plus a 4-byte size, and the body bytes
 * that follow. readNativeMessage pulls the bytes from MyExport.saveToData and parses them, while
 * each writeBuffer emits the same big-endian layout into a Netty ByteBuf. A parsed message keeps
 * the whole source array as its body, with bodyIndex pointing just past the header. setBody and
 * setBodyIndex keep the header size at 276 plus the remaining body length. The int constants name
 * message types, dialog results, keys and button sets.
 */
package com.ralmezo.platform;

import android.text.TextUtils;

import com.draronex.common.ByteUtils;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public class SharedMessage implements Serializable {

    /**
     * Fixed 16-byte block: one type byte, four 16-bit indexes, the state, flag and mark bytes,
     * then a 32-bit total; button has no byte of its own.
     */
    public static class Header implements Serializable {
        /// 大小为16个字
        public final static int LENGTH = 16;

        /**
         * 信息类型（＊）
         */
        private int type;

        /**
         * 目录条目个数 < 65536 (0 表示没有信息)
         */
        private int itemCount;

        /**
         * 条目索引 < 65536
         */
        private int itemIndex;

        /**
         * 正显示项
         */
        private int focusIndex;

        /**
         * 选中项
         */
        private int selectedIndex;

        /**
         * 状态域
         */
        private int state;

        /**
         * 特殊标志
         */
        private int flag;

        /**
         * 标志
         */
        private int mark;

        /**
         * 按钮
         */
        private int button;

        /**
         * 总数据长度
         */
        private long total;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

        public int getItemIndex() {
            return itemIndex;
        }

        public void setItemIndex(int itemIndex) {
            this.itemIndex = itemIndex;
        }

        public int getFocusIndex() {
            return focusIndex;
        }

        public void setFocusIndex(int focusIndex) {
            this.focusIndex = focusIndex;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getMark() {
            return mark;
        }

        public void setMark(int mark) {
            this.mark = mark;
        }

        public int getButton() {
            return button;
        }

        public void setButton(int button) {
            this.button = button;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        /**
         * Reads big-endian fields from the 16 bytes starting at offset; the guard checks only
         * offset + size against the array, so size must cover those 16 bytes for the reads to stay
         * in bounds. Returns null for a null or empty array.
         */
        public static Header parse(byte[] buffer, int offset, int size) {
            if (buffer == null || buffer.length == 0 || buffer.length < (offset + size)) {
                return null;
            }

            Header header = new Header();
            int idx = offset;
            // Single-byte fields are masked to unsigned values from 0 to 255.
            header.setType(buffer[idx++] & 0x000000FF);
            // Two bytes make an unsigned 16-bit value: 0x01, 0x2C gives 300.
            header.setItemCount((((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF)) & 0xFFFF);
            header.setItemIndex((((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF)) & 0xFFFF);
            header.setFocusIndex((((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF)) & 0xFFFF);
            header.setSelectedIndex((((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF)) & 0xFFFF);
            header.setState(buffer[idx++] & 0x000000FF);
            header.setFlag(buffer[idx++] & 0x000000FF);
            header.setMark(buffer[idx++] & 0x000000FF & 0x000000FF);
            // No button byte exists in the layout, so button mirrors mark after parsing.
            header.setButton(header.getMark());
            // The four bytes are read high byte first; 0x00 0x00 0x01 0x14 gives 276.
            header.setTotal(
                    (0L | ((buffer[idx++] & 0xFF) << 24) | ((buffer[idx++] & 0xFF) << 16) | ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF)) & 0xFFFFFFFF);
            return header;
        }

        /**
         * Writes fields in parse order; writeShort and writeInt put the high byte first, and the
         * casts keep only the low bits, so an itemCount of 70000 goes out as 0x1170. Button is not
         * written, and the return is always 16.
         */
        public int writeBuffer(ByteBuf buffer) {
            buffer.writeByte((byte) type);
            buffer.writeShort((short) itemCount);
            buffer.writeShort((short) itemIndex);
            buffer.writeShort((short) focusIndex);
            buffer.writeShort((short) selectedIndex);
            buffer.writeByte((byte) state);
            buffer.writeByte((byte) flag);
            buffer.writeByte((byte) mark);
            buffer.writeInt((int) total);
            return LENGTH;
        }

        /**
         * Zeroes every field, button included.
         */
        public void clear() {
            this.type = 0x00;
            this.itemCount = 0;
            this.itemIndex = 0;
            this.focusIndex = 0;
            this.selectedIndex = 0;
            this.state = 0;
            this.flag = 0;
            this.mark = 0;
            this.button = 0;
            this.total = 0;
        }
    }

    /**
     * Fixed header, 128-byte title, 128-byte info and 4-byte size; 16 + 128 + 128 + 4 gives the
     * 276 of LENGTH.
     */
    public static class MessageHeader implements Serializable {
        public final static int LENGTH = 276;
        private Header fixedHeader;
        private String title;
        private String info;
        private long size;

        public Header getFixedHeader() {
            return fixedHeader;
        }

        public void setFixedHeader(Header fixedHeader) {
            this.fixedHeader = fixedHeader;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        /**
         * A null or empty encoding falls back to UTF-8; the do/while(false) body runs once, and a
         * failed fixed header makes the whole parse return null.
         */
        public static MessageHeader parse(byte[] buffer, int offset, int size, String encoding) {
            if (buffer == null || buffer.length < (offset + size)) {
                return null;
            }
            encoding = TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
            MessageHeader header = new MessageHeader();
            do {
                Header fheader = Header.parse(buffer, offset, size);
                if (fheader == null) {
                    return null;
                }
                header.setFixedHeader(fheader);
                int idx = offset + Header.LENGTH;
                ByteUtils.Finder finder = new ByteUtils.Finder();
                finder.setSource(buffer, idx);
                try {
                    // A decoding failure is printed and leaves title null; parsing continues.
                    header.setTitle(finder.nextCString(encoding));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The index moves a fixed 128 bytes however much text was decoded, so info always
                // starts at offset + 144 and the size at offset + 272.
                idx += 128;

                finder.setIndex(idx);
                try {
                    header.setInfo(finder.nextCString(encoding));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                idx += 128;
                int dSize = 0;
                // Adding 256 turns a negative byte into its unsigned value; the four bytes form a
                // big-endian int, so 0x00 0x00 0x01 0x20 gives 288.
                dSize |= ((buffer[idx++] < 0 ? (buffer[idx - 1] + 256) : buffer[idx - 1]) << 24);
                dSize |= ((buffer[idx++] < 0 ? (buffer[idx - 1] + 256) : buffer[idx - 1]) << 16);
                dSize |= ((buffer[idx++] < 0 ? (buffer[idx - 1] + 256) : buffer[idx - 1]) << 8);
                dSize |= ((buffer[idx++] < 0 ? (buffer[idx - 1] + 256) : buffer[idx - 1]));
                header.setSize(dSize);
            } while (false);

            return header;
        }

        /**
         * Same as the four-argument parse with UTF-8.
         */
        public static MessageHeader parse(byte[] buffer, int offset, int size) {
            return parse(buffer, offset, size, "UTF-8");
        }

        /**
         * The title and the info are each written into a zero-padded 128-byte field (a longer info
         * is cut at 128 bytes).
         */
        public int writeBuffer(ByteBuf buffer) {
            // fixedHeader must be set, as it is used without a null check.
            this.fixedHeader.writeBuffer(buffer);

            byte[] data = new byte[128];
            if (!TextUtils.isEmpty(title)) {
                try {
                    byte[] bytes = title.getBytes("UTF-8");
                    // A title longer than 128 UTF-8 bytes makes arraycopy throw before copying, so
                    // the catch leaves the title field all zeros.
                    System.arraycopy(bytes, 0, data, 0, bytes.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            buffer.writeBytes(data, 0, 128);
            buffer.writeBytes(java.util.Arrays.copyOf(TextUtils.isEmpty(info) ? new byte[0] : info.getBytes(java.nio.charset.StandardCharsets.UTF_8), 128), 0, 128);
            // Only the low 32 bits of size are written.
            buffer.writeInt((int) size);
            return LENGTH;
        }

        /**
         * Leaves a header-only message: text emptied and size set to 276; fixedHeader must be
         * non-null.
         */
        public void clear() {
            this.fixedHeader.clear();
            this.title = "";
            this.info = "";
            this.size = LENGTH;
        }
    }

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    /**
     * Returns the stored array itself; for a parsed message that is the whole source buffer,
     * header bytes included.
     */
    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // Resetting bodyIndex to 0 means setBodyIndex must be called after setBody, not before.
        this.body = body;
        this.bodyIndex = 0;
        fixedHeadSize();
    }

    /**
     * Keeps the header size equal to 276 plus the body bytes from bodyIndex on; does nothing while
     * no header is set, so setHeader has to come first.
     */
    public void fixedHeadSize() {
        if (this.header == null) {
            return;
        }

        int bodyLen = body == null ? 0 : (body.length - bodyIndex);
        this.header.setSize(MessageHeader.LENGTH + bodyLen);
    }

    public int getBodyIndex() {
        return bodyIndex;
    }

    /**
     * Every change re-derives the header size through fixedHeadSize.
     */
    public void setBodyIndex(int bodyIndex) {
        this.bodyIndex = bodyIndex;
        fixedHeadSize();
    }

    private MessageHeader header;
    private byte[] body;
    private int bodyIndex;

    /**
     * Requires a header; afterwards the size is 276 and there is no body.
     */
    public void clear() {
        this.header.clear();
        this.setBody(null);
    }

    /**
     * The body is the source array itself, with bodyIndex at offset + 276, so it runs to the end
     * of the array rather than to offset + size. The size read from the bytes is replaced: for a
     * 300-byte array at offset 0, setBody gives 276 + 300 = 576, then setBodyIndex gives 276 + 24
     * = 300.
     */
    public static SharedMessage parse(byte[] buffer, int offset, int size, String encoding) {
        if (buffer == null || buffer.length < (offset + size)) {
            return null;
        }
        MessageHeader header = MessageHeader.parse(buffer, offset, size, TextUtils.isEmpty(encoding) ? "UTF-8" : encoding);
        if (header == null) {
            return null;
        }
        SharedMessage msg = new SharedMessage();
        msg.setHeader(header);
        msg.setBody(buffer);
        msg.setBodyIndex(offset + MessageHeader.LENGTH);
        return msg;
    }

    public static SharedMessage parse(byte[] buffer, int offset, int size) {
        return parse(buffer, offset, size, "UTF-8");
    }

    /**
     * Body bytes from bodyIndex to the end follow the header; the return counts 276 plus those
     * bytes, so a 300-byte array parsed at offset 0 gives 300.
     */
    public int writeBuffer(ByteBuf buffer) {
        this.getHeader().writeBuffer(buffer);
        int bodySize = body != null && this.body.length > 0 ? (this.body.length - bodyIndex) : 0;
        if (body != null && this.body.length > 0) {
            buffer.writeBytes(this.body, bodyIndex, bodySize);
        }
        return MessageHeader.LENGTH + (this.body == null ? 0 : (this.body.length - bodyIndex));
    }

    /**
     * Returns null when the native side yields no data or fewer than 276 bytes, so callers must
     * check for null.
     */
    public static SharedMessage readNativeMessage() {
        byte[] data_to_load = MyExport.saveToData();
        SharedMessage msg = null;
        if (data_to_load != null && data_to_load.length >= MessageHeader.LENGTH) {
            msg = SharedMessage.parse(data_to_load, 0, data_to_load.length);
        }

        return msg;
    }


    /**
     * 32 * 1024 gives 32768 bytes.
     */
    public final static int MAX_BUFFER_SIZE = 32 * 1024;

    /**
     * 信息类型标识
     */
    // 开始
    public static final int PT_START = 0x00;
    // 菜单
    public static final int PT_MENU = 0x01;
    // 表格
    public static final int PT_GRID = 0x02;
    // 扫描信息显示
    public static final int PT_SCAN = 0x03;
    // 对话框
    public static final int PT_MSG = 0x04;
    // 输入1
    public static final int PT_INPUT = 0x05;
    // 输入N
    public final static int PT_MULTIINPUT = 0x06;
    // 文件选择框
    public final static int PT_FILE = 0x07;
    // 版本
    public final static int PT_VER = 0x08;
    // 故障码
    public final static int PT_DTC = 0x09;
    // 特殊界面
    public static final int PT_GRAPH = 0x18;
    // bi动作测试
    public final static int PT_ACT = 0x0B;
    // 普通参数
    public final static int PT_SPEC = 0x0C;
    // 参数列表
    public final static int PT_LIST = 0x0D;
    // 结束
    public final static int PT_END = 0x0E;
    // 播放
    public final static int PT_PLAY = 0x0F;
    // 打印
    public final static int PT_PRINT = 0x10;
    // 进度条信息
    public final static int PT_ZOO = 0x11;
    // 16进制数据区
    public final static int PT_HEX = 0x12;
    // 程控编程界面
    public final static int PT_PROG = 0x13;
    // 车辆信息
    public final static int PT_VEHICLE = 0x14;
    // 匹配
    public final static int PT_IMMO = 0x15;
    // 匹配隐藏功能
    public final static int PT_HIDDEN = 0x16;

    public final static int PT_PDF = 0x17;

    //纯控制命令，不需要响应用户按键
    public final static int PT_CTRL = 0x19;

    //图片
    public final static int PT_PIC = 0x1A;

    //信息页面
    public final static int PT_INFO = 0x1B;

    //快速胎压界面
    public final static int PT_PIN = 0x1C;

    //TPMS
    public final static int PT_TPMS = 0x1D;

    //通用帮助
    public final static int PT_TIPS = 0x1E;

    //selectlist开关界面
    public final static int PT_SINPUT = 0x1F;

    // shelf
    public final static int PT_SHELF = 0x20;

    // Form
    public final static int PT_FORM = 0x21;

    //疑难解答界面
    public final static int PT_SMART = 0x22;

    //tlist 筛选目录界面（切割简化 本地化匹配等）
    public final static int PT_TLIST = 0x23;

    //故障码诊断查询界面
    public final static int PT_CDS = 0x0A;
    //////////////////////////////////////////////////////////////
    //诊断相关的阀值功能界面
    public final static int PT_VTVALUE = 0x24;
    //////////////////////////////////////////////////////////////
    public final static int PT_TOPO = 0x25;

    public final static int PT_IDM = 0x28;

    public final static int PT_OPERATINGRECORD = 0x29;

    //扫码连网界面
    public final static int PT_SCANBARCODE = 0x0064;

    //CDS推送选择界面
    public final static int PT_CDS_SELECT = 0x0066;

    //诊断
    public final static int PT_DTC_CDS_ALL = 0x0065;

    // 标记开始
    public final static int PT_INIT = 0x006B;

    // 显示列表
    public final static int PT_REPORT = 0x006A;


    // 常用消息框返回结果
    public static final int IDOK = 1;
    /**
     * Result codes run from 1 to 7, then resume at 10 through 12.
     */
    public static final int IDCANCEL = 2;
    public static final int IDABORT = 3;
    public static final int IDRETRY = 4;
    public static final int IDIGNORE = 5;
    public static final int IDYES = 6;
    public static final int IDNO = 7;
    public static final int IDNEXT = 10;
    public static final int IDBACK = 11;
    public static final int IDEXIT = 12;

    // 键定义
    public static final int KEY_LEFT = 0xFFFD;
    /**
     * Key codes lie between 0xFFE0 and 0xFFFF, so each fits an unsigned 16-bit field.
     */
    public static final int KEY_DOWN = 0xFFFE;
    public static final int KEY_RIGHT = 0xFFFF;
    public static final int KEY_UP = 0xFFFB;  //增加上键
    public static final int KEY_OK = 0xFFFA;
    public static final int KEY_ESC = 0xFFFC;
    public static final int KEY_NONE = 0xFFF9;
    public static final int KEY_HELP = 0xFFF8;
    public static final int KEY_DISPLAYDTC = 0xFFF7;
    public static final int KEY_QUICKERASE = 0xFFF6;
    public static final int KEY_FREEZEFRAME = 0xFFF5;
    public static final int KEY_SHORTTEST = 0xFFF4;
    public static final int KEY_DIAGNOSTIC = 0xFFF3;
    public static final int KEY_CDS_SELECT = 0xFFED;
    public static final int KEY_READDTC = 0xFFF2;
    public static final int KEY_ERASEDTC = 0xFFF1;
    public static final int KEY_HIDDENFUNC_BYTE = 0xFFEE; //隐藏功能（字节）
    public static final int KEY_HIDDENFUNC_BIT = 0xFFEF; // 隐藏功能（比特）

    public static final int KEY_USER_BTN1 = 0xFFE0;  //用户特定按钮1
    public static final int KEY_USER_BTN2 = 0xFFE1;  //用户特定按钮2

    // 消息框
    public static final int MB_OK = 0x00;
    public static final int MB_OKCANCEL = 0x01;
    public static final int MB_ABORTRETRYIGNORE = 0x02;
    public static final int MB_YESNOCANCEL = 0x03;
    public static final int MB_YESNO = 0x04;
    public static final int MB_RETRYCANCEL = 0x05;
    public static final int MB_NEXTCANCEL = 0x06;
    public static final int MB_BACKNEXTCANCEL = 0x07;
    public static final int MB_BACKNEXTEXIT = 0x08;
    public static final int MB_RETRYEXIT = 0x09;
    public static final int MB_NEXTEXIT = 0x0A;

    //预退出按钮
    public static final int MB_PRESCAN = 0x0010;

    //无按钮
    public static final int MB_NONE = 0x000F;

    public static final int CTRL_NETWORK = 0x0;
    public static final int CTRL_LOGGING = 0x01;//日志

    /**
     * 0x2710, 0x2711 and 0x2712 are 10000, 10001 and 10002.
     */
    public final static int WHAT_AUTO_RESPONSE = 0x2710;
    public final static int WHAT_PUBLIC_RESPONSE = 0x2711;
    public final static int WHAT_PUBLIC_ITEM_RESPONSE = 0x2712;

}
