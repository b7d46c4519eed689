package com.torrilor.app;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int fundo_do_icone = 2131034163;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_marca = 2131165277;
  }

  public static final class id {
    private id() {}

    public static int abaAjuda = 2131230726;
    public static int abaConfig = 2131230727;
    public static int abaEncarte = 2131230728;
    public static int abaInicio = 2131230729;
    public static int abaLoja = 2131230730;
    public static int abaPdv = 2131230731;
    public static int abaPlanos = 2131230732;
    public static int abaVitrine = 2131230733;
    public static int abaWhatsapp = 2131230734;
    public static int aviso = 2131230791;
    public static int barraDeAbas = 2131230792;
    public static int botaoDaConta = 2131230795;
    public static int conteudo = 2131230805;
  }

  public static final class layout {
    private layout() {}

    public static int tela_web = 2131427369;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int aba_ajuda = 2131558400;
    public static int aba_config = 2131558401;
    public static int aba_conta = 2131558402;
    public static int aba_encarte = 2131558403;
    public static int aba_inicio = 2131558404;
    public static int aba_loja = 2131558405;
    public static int aba_pdv = 2131558406;
    public static int aba_planos = 2131558407;
    public static int aba_vitrine = 2131558408;
    public static int aba_whatsapp = 2131558409;
    public static int app_name = 2131558438;
    public static int iniciando = 2131558446;
    public static int iniciando_pdv = 2131558447;
  }

  public static final class style {
    private style() {}

    public static int BotaoDeAba = 2131624097;
    public static int Tema_TorriLor = 2131624125;
  }

  public static final class xml {
    private xml() {}

    public static int caminhos_das_fotos = 2131755008;
    public static int network_security_config = 2131755009;
  }
}
