var tsgd = "asset";
