# APP小组件

| 文件 | 说明 |
|---|---|
| `<名称>.xml` | 小组件布局 |
| `meta.json` | 小组件信息（info）及属性（props）、事件（actions）、样式（style） |
| `icon.png` / `thumb.png` | 图标及缩略图 |

编译：`pai widget compile app -n <名称>`，在本目录生成 `<类型>.json` 与 `<类型>.out`，并把 meta.json 的构建号加一。

发布：`pai widget deploy app -n <名称>`。
