{"bottom":[
 {"name":"今日团购","url":"index.html","icon":"today"},
 {"name":"附近团购","url":"nearby.html","icon":"nearby"},
 {"name":"我的团购","url":"ilist.html","icon":"my"},
 {"name":"设置","url":"cfg.html","icon":"setting"}
]}
