package com.renrabex.lib;

public final class R
{
  private R()
  {
  }

  public static final class drawable
  {
    public static final int ic_launcher = 2131165321;

    private drawable()
    {
    }
  }

  public static final class layout
  {
    public static final int main = 2131427374;

    private layout()
    {
    }
  }

  public static final class string
  {
    public static final int app_name = 2131689527;
    public static final int appirater_msg = 2131689528;
    public static final int appirater_no = 2131689529;
    public static final int appirater_rate = 2131689530;
    public static final int appirater_remind = 2131689531;
    
    private string()
    {
    }
  }
}
