package com.draronex.model;

/**
 * Each flag comes from monitor status PID 0101; pfc is a count where 10 to 15 are shown as hex
 * digits A to F.
 */
public class ReadyStateModel {
    /**
     * ready状态 - Monitor Status 0101 ECUError: 0: Engine Control Module Inactive(not supported) 1: Engine Control Module Error(Supported) 不激活：不显示文字，显示没查询、未激活文字
     * 激活：副仪表显示故障码，主仪表显示文字“故障”
     */
    public boolean errorcode;

    /**
     * MIL state -Monitor Status 0101 MILState: 0: Is Not Illuminated(not supported, white light) 1: Is Illuminated(not supported, orange light) 指示灯亮：主仪表显示文字“报警”，指示灯绿色灯亮，指示灯故障时 指示灯红色灯亮（仅此状态可能指示灯红灯亮，其它状态红灯仅为错位可以不
     * 考虑）
     */
    public boolean milstate;

    /**
     * 0: Number Not Supported 1: Number Supported 0 显示0，然后显示“条” 1-9 显示0-9，然后显示“条” 10-13 显示A-D，然后显示“条” 14-15 显示E
     * 或F，然后显示“条”，但报警灯指示灯绿灯亮
     */
    public int pfc;

    /**
     * 0:All monitors are complete and have indicated completion. 1:Some monitors are not complete and have indicated completion.
     * <p>
     * 不激活：不显示文字，显示没查询、未激活文字 激活：副仪表显示故障码，主仪表显示文字“等待”
     * <p>
     * Monitor Status 0101 MILState: 0: Is Not Illuminated(not supported) 1: Is Illuminated(not supported)
     */
    public boolean pendingdtc;
}
